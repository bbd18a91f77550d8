package auth.token;

import android.os.Bundle;

/**
 * Request whose reply payload is the "data" bundle, or an empty bundle when absent.
 */
final class BundleRequest extends IpcRequest<Bundle> {
    BundleRequest(int i, int i2, Bundle bundle) {
        super(i, 1, bundle);
    }

    @Override
    final void handleResponse(Bundle bundle) {
        Bundle bundle2 = bundle.getBundle("data");
        if (bundle2 == null) {
            bundle2 = Bundle.EMPTY;
        }
        complete(bundle2);
    }

    @Override
    final boolean isOneWay() {
        return false;
    }
}
