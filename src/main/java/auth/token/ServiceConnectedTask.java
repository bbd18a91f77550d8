/*
 * Applies a service binding under the connection's lock. A non-null binder is wrapped in a
 * MessengerClient, the state becomes 2 and the queue drains. A null binder or a RemoteException
 * while wrapping fails the connection with code 0.
 */
package auth.token;

import android.os.IBinder;
import android.os.RemoteException;

final class ServiceConnectedTask implements Runnable {
    private final IpcConnection connection;
    private final IBinder binder;

    ServiceConnectedTask(IpcConnection ipcConnection, IBinder iBinder) {
        this.connection = ipcConnection;
        this.binder = iBinder;
    }

    @Override
    public final void run() {
        synchronized (connection) {
            if (binder != null) {
                try {
                    connection.client = new MessengerClient(binder);
                } catch (RemoteException e) {
                    connection.fail(0, e.getMessage());
                    return;
                }
                connection.state = 2;
                connection.drainQueue();
            } else {
                connection.fail(0, "Null service connection");
            }
        }
    }
}
