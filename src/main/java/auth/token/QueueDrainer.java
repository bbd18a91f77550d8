package auth.token;

import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Sends queued requests over the bound messenger until the queue is empty or the connection leaves
 * state 2; an empty queue shuts the connection down.
 */
final class QueueDrainer implements Runnable {
    private final IpcConnection connection;

    QueueDrainer(IpcConnection connection) {
        this.connection = connection;
    }

    @Override
    public final void run() {
        while (true) {
            IpcRequest poll;
            // Each request is moved to pending and given a 30 second timeout under the lock, so a
            // reply or timeout can always find it by id.
            synchronized (connection) {
                if (connection.state != 2) {
                    return;
                }
                if (connection.queue.isEmpty()) {
                    connection.shutdown();
                    return;
                }
                poll = connection.queue.poll();
                connection.pending.put(poll.id, poll);
                connection.owner.executor.schedule(new RequestTimeoutTask(connection, poll), 30, TimeUnit.SECONDS);
            }
            if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
                Log.d("MessengerIpcClient", "Sending " + poll);
            }
            Message obtain = Message.obtain();
            obtain.what = poll.what;
            obtain.arg1 = poll.id;
            obtain.replyTo = connection.messenger;
            Bundle bundle = new Bundle();
            bundle.putBoolean("oneWay", poll.isOneWay());
            bundle.putString("pkg", connection.owner.context.getPackageName());
            bundle.putBundle("data", poll.data);
            obtain.setData(bundle);
            try {
                connection.client.send(obtain);
            } catch (RemoteException e) {
                // A failed send fails the whole connection, not just this request.
                connection.fail(2, e.getMessage());
            }
        }
    }
}
