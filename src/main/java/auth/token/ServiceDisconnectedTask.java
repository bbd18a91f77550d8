/*
 * When run, fails its connection with code 2 and the message "Service disconnected".
 */
package auth.token;

final class ServiceDisconnectedTask implements Runnable {
    private final IpcConnection connection;

    ServiceDisconnectedTask(IpcConnection ipcConnection) {
        this.connection = ipcConnection;
    }

    @Override
    public final void run() {
        this.connection.fail(2, "Service disconnected");
    }
}
