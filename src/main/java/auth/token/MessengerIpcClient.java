/*
 * Process-wide client that passes request objects to a connection and returns the task each
 * request completes. getInstance builds the single instance on first use, bound to the application
 * context and a one-thread scheduled executor. sendRequest and sendOneWay give each request a
 * fresh id from a synchronized counter starting at 1, then enqueue it.
 */
package auth.token;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.service.ExecutorFactoryHolder;
import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ScheduledExecutorService;

public final class MessengerIpcClient {
    private static MessengerIpcClient instance;
    private IpcConnection connection = new IpcConnection(this);
    private int nextId = 1;
    final ScheduledExecutorService executor;
    final Context context;

    private MessengerIpcClient(Context context, ScheduledExecutorService scheduledExecutorService) {
        this.executor = scheduledExecutorService;
        this.context = context.getApplicationContext();
    }

    private final synchronized int allocateId() {
        return this.nextId++;
    }

    private final synchronized <T> Task<T> enqueue(IpcRequest<T> ipcRequest) {
        if (Log.isLoggable("MessengerIpcClient", Log.DEBUG)) {
            Log.d("MessengerIpcClient", "Queueing " + ipcRequest);
        }
        // A false return hands the request to a new connection, which then serves every later
        // enqueue until it refuses one in turn.
        if (!this.connection.enqueue(ipcRequest)) {
            this.connection = new IpcConnection(this);
            this.connection.enqueue(ipcRequest);
        }
        return ipcRequest.completer.getTask();
    }

    public static synchronized MessengerIpcClient getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerIpcClient(context, ExecutorFactoryHolder.getFactory().createScheduledExecutor(1, new NamedThreadFactory("MessengerIpcClient"), 1));
        }
        return instance;
    }

    public final Task<Void> sendOneWay(int what, Bundle data) {
        return enqueue(new OneWayRequest(allocateId(), 2, data));
    }

    public final Task<Bundle> sendRequest(int what, Bundle data) {
        return enqueue(new BundleRequest(allocateId(), 1, data));
    }
}
