package auth.token;

import android.os.Bundle;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * One queued request: its id and message type, the payload sent as "data", and the task that the
 * reply, a timeout or a connection failure completes.
 */
abstract class IpcRequest<T> {
    final int id;
    final int what;
    final Bundle data;
    final TaskCompletionSource<T> completer = new TaskCompletionSource<>();

    IpcRequest(int id, int what, Bundle data) {
        this.id = id;
        this.what = what;
        this.data = data;
    }

    /**
     * Reads the reply bundle and completes or fails the request.
     */
    abstract void handleResponse(Bundle bundle);

    abstract boolean isOneWay();

    /**
     * Only the first outcome counts; a reply that arrives after a timeout is ignored.
     */
    final void complete(T result) {
        completer.trySetResult(result);
    }

    final void fail(RequestException e) {
        completer.trySetException(e);
    }

    @Override
    public String toString() {
        return "Request{what=" + what + ", id=" + id + ", oneWay=" + isOneWay() + "}";
    }
}
