/*
 * Sends a connection's queued requests, one per loop pass, while its state is 2, and shuts the
 * connection down once the queue is empty. Under the connection's lock each request moves from the
 * queue into the pending map by id and gets a 30-second RequestTimeoutTask, so it is tracked
 * before it is sent. The message carries the id in arg1, a reply messenger, the oneWay flag, the
 * package name and the payload. It is built and sent outside the lock, and a RemoteException fails
 * the connection with code 2.
 */
package auth.token;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

final class QueueDrainer implements Runnable {
    private final IpcConnection connection;

    QueueDrainer(IpcConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        while (true) {
            IpcRequest<?> request;
            synchronized (connection) {
                if (connection.state != 2) {
                    return;
                }
                if (connection.queue.isEmpty()) {
                    connection.shutdown();
                    return;
                }
                request = connection.queue.poll();
                connection.pending.put(request.id, request);
                connection.owner.executor.schedule(new RequestTimeoutTask(connection, request), 30, TimeUnit.SECONDS);
            }
            if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
                Log.d("MessengerIpcClient", "Sending " + request);
            }
            Message message = Message.obtain();
            message.what = request.what;
            message.arg1 = request.id;
            message.replyTo = connection.messenger;
            Bundle bundle = new Bundle();
            bundle.putBoolean("oneWay", request.isOneWay());
            bundle.putString("pkg", connection.owner.context.getPackageName());
            bundle.putBundle("data", request.data);
            message.setData(bundle);
            try {
                connection.client.send(message);
            } catch (RemoteException e) {
                connection.fail(2, e.getMessage());
            }
        }
    }
}
