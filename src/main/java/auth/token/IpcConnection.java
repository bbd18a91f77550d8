package auth.token;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * One binding to the token service. Requests wait in queue until the service is bound, then move
 * to pending until their reply or timeout arrives. Once it stops accepting work (states 3 and 4)
 * the client replaces it with a new connection.
 */
final class IpcConnection implements ServiceConnection {
    /**
     * Registration service of Google Play services, which answers over Messenger.
     */
    private static final String SERVICE_ACTION = "com.google.android.c2dm.intent.REGISTER";

    // 0 = idle, 1 = binding, 2 = bound, 3 = unbound after finishing its work, 4 = failed.
    int state = 0;
    final Queue<IpcRequest<?>> queue = new ArrayDeque<>();
    final SparseArray<IpcRequest<?>> pending = new SparseArray<>();
    final MessengerIpcClient owner;
    // Replies come back on the main thread and are matched to the pending request by arg1.
    final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::handleReply));
    MessengerClient client;

    IpcConnection(MessengerIpcClient owner) {
        this.owner = owner;
    }

    /**
     * Returns false when this connection no longer takes requests.
     */
    synchronized boolean enqueue(IpcRequest<?> request) {
        switch (state) {
            case 0:
                queue.add(request);
                state = 1;
                Intent intent = new Intent(SERVICE_ACTION)
                        .setPackage(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_PACKAGE);
                if (!owner.context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    fail(0, "Unable to bind to service");
                }
                return true;
            case 1:
                queue.add(request);
                return true;
            case 2:
                queue.add(request);
                drainQueue();
                return true;
            default:
                return false;
        }
    }

    void drainQueue() {
        owner.executor.execute(new QueueDrainer(this));
    }

    /**
     * Unbinds once nothing is queued or waiting for a reply.
     */
    synchronized void shutdown() {
        if (state == 2 && queue.isEmpty() && pending.size() == 0) {
            state = 3;
            owner.context.unbindService(this);
        }
    }

    /**
     * Fails every queued and pending request with the code and message, and unbinds.
     */
    synchronized void fail(int code, String message) {
        if (state == 4) {
            return;
        }
        if (state == 1 || state == 2) {
            owner.context.unbindService(this);
        }
        state = 4;
        RequestException error = new RequestException(code, message);
        for (IpcRequest<?> request : queue) {
            request.fail(error);
        }
        queue.clear();
        for (int i = 0; i < pending.size(); i++) {
            pending.valueAt(i).fail(error);
        }
        pending.clear();
    }

    /**
     * Called when the request's time is up; fails it if it is still waiting for its reply.
     */
    synchronized void completeRequest(int id) {
        IpcRequest<?> request = pending.get(id);
        if (request != null) {
            pending.remove(id);
            request.fail(new RequestException(3, "Timed out waiting for response"));
            shutdown();
        }
    }

    private boolean handleReply(Message message) {
        int id = message.arg1;
        IpcRequest<?> request;
        synchronized (this) {
            request = pending.get(id);
            if (request == null) {
                Log.w("MessengerIpcClient", "Received response for unknown request: " + id);
                return true;
            }
            pending.remove(id);
            shutdown();
        }
        Bundle data = message.getData();
        request.handleResponse(data);
        return true;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        owner.executor.execute(new ServiceConnectedTask(this, binder));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.executor.execute(new ServiceDisconnectedTask(this));
    }
}
