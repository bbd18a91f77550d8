/*
 * Request flagged one-way: a reply whose "ack" is true completes it with null, and any other reply
 * fails it with RequestException code 4.
 */
package auth.token;

import android.os.Bundle;

final class OneWayRequest extends IpcRequest<Void> {
    OneWayRequest(int id, int what, Bundle data) {
        super(id, 2, data);
    }

    @Override
    final void handleResponse(Bundle bundle) {
        if (bundle.getBoolean("ack", false)) {
            complete(null);
        } else {
            fail(new RequestException(4, "Invalid response to one way request"));
        }
    }

    @Override
    final boolean isOneWay() {
        return true;
    }
}
