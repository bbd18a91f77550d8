package app.scan;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;

/**
 * Scan callback of the Nordic scanner compat library, used by the app when tracking is enabled:
 * App.getBleScanner() scans with it, and the lock list and the BLE connection override its
 * onScanResult, onBatchScanResults and onScanFailed.
 */
public abstract class CompatScanCallback extends ScanCallback {
}
