/*
 * Stand-in for the phone's BLE radio behind Robolectric's scanner shadow: on a phone, what the
 * radio hears reaches a scan's callback after startScan has returned, on the main thread. This
 * shadow does the same with the adverts of the locks in range (Advertiser): a scan that starts
 * hears each of them, and each running scan hears a lock that starts advertising, in a task posted
 * to the main looper, if its filters let the advert through and it is still running then. The
 * Nordic compat scanner hears them through this platform scanner. Registered in
 * robolectric.properties.
 */
package standin.lock;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@Implements(BluetoothLeScanner.class)
public class ScannerRadio extends ShadowBluetoothLeScanner {

    /** The latest advert of each lock in range, by address. */
    private final Map<String, ScanResult> inRange = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (ScanResult advert : new ArrayList<>(inRange.values())) {
            deliver(filters, callback, advert);
        }
    }

    /** A lock advertises: running scans hear it now, later scans when they start. */
    void hear(ScanResult advert) {
        inRange.put(advert.getDevice().getAddress(), advert);
        for (ScanParams scan : new ArrayList<>(getActiveScans())) {
            deliver(scan.scanFilters(), scan.scanCallback(), advert);
        }
    }

    private void deliver(List<ScanFilter> filters, ScanCallback callback, ScanResult advert) {
        if (callback == null || !passes(filters, advert)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getScanCallbacks().contains(callback)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            }
        });
    }

    /** No filters let every advert through; otherwise one of them must match it. */
    private static boolean passes(List<ScanFilter> filters, ScanResult advert) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advert)) {
                return true;
            }
        }
        return false;
    }
}
