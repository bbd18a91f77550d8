/*
 * Runs 30 seconds after QueueDrainer sends a request and asks the connection to complete that
 * request by its id.
 */
package auth.token;

final class RequestTimeoutTask implements Runnable {
    private final IpcConnection connection;
    private final IpcRequest request;

    RequestTimeoutTask(IpcConnection ipcConnection, IpcRequest ipcRequest) {
        this.connection = ipcConnection;
        this.request = ipcRequest;
    }

    @Override
    public final void run() {
        this.connection.completeRequest(this.request.id);
    }
}
