package config;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * The app's one BLE scanner (App.getBleScanner()), shared by the lock list and the lock
 * connection: every scan runs with the same settings, so callers pass only their filters and
 * callback. A callback is stopped with the same object it was started with.
 */
public class BleScanner {

    private final ScanSettings scanSettings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .setUseHardwareBatchingIfSupported(false)
            .build();

    public void startScan(List<ScanFilter> filters, ScanCallback callback) {
        BluetoothLeScannerCompat.getScanner().startScan(filters, scanSettings, callback);
    }

    public void stopScan(ScanCallback callback) {
        BluetoothLeScannerCompat.getScanner().stopScan(callback);
    }
}
