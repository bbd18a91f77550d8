/*
 * Request that expects a reply: it completes with the reply's nested "data" bundle, or with
 * Bundle.EMPTY when that entry is missing.
 */
package auth.token;

import android.os.Bundle;

final class BundleRequest extends IpcRequest<Bundle> {
    BundleRequest(int id, int what, Bundle data) {
        super(id, 1, data);
    }

    @Override
    final void handleResponse(Bundle bundle) {
        Bundle payload = bundle.getBundle("data");
        if (payload == null) {
            payload = Bundle.EMPTY;
        }
        complete(payload);
    }

    @Override
    final boolean isOneWay() {
        return false;
    }
}
