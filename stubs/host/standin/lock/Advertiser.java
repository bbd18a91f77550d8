/*
 * Stand-in for the advertising part of a lock (the lock device itself cannot be had here): what
 * the phone's BLE scanner hears from a lock that is in range. Its advert carries the lock's
 * address and, in the advertising data, the flags and the lock's name. The phone's radio
 * (ScannerRadio) keeps what is heard: a scan started later hears the advert once it has started,
 * and every scan already running whose filters let it through hears it, on the main thread. The
 * rest of the lock device (its GATT side) joins this by holding an Advertiser and calling start()
 * when the lock is in range.
 */
package standin.lock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.robolectric.shadow.api.Shadow;

public final class Advertiser {

    /** The signal strength that the phone measures, in dBm: a lock a few metres away. */
    private static final int RSSI = -60;

    private final String address;
    private final String name;

    /** A lock with this BLE address (upper-case "AA:BB:..") and advertised name. */
    public Advertiser(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** The lock comes into range and advertises. */
    public void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ScanResult advert = new ScanResult(device, ScanResult.DATA_COMPLETE, BluetoothDevice.PHY_LE_1M,
                ScanResult.PHY_UNUSED, ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, RSSI,
                ScanResult.PERIODIC_INTERVAL_NOT_PRESENT, ScanRecord.parseFromBytes(advertisingData()),
                SystemClock.elapsedRealtimeNanos());
        ((ScannerRadio) Shadow.extract(adapter.getBluetoothLeScanner())).hear(advert);
    }

    /** AD structures: flags (LE general discoverable, no BR/EDR) and the complete local name. */
    private byte[] advertisingData() {
        byte[] label = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(2);
        data.write(0x01);
        data.write(0x06);
        data.write(label.length + 1);
        data.write(0x09);
        data.write(label, 0, label.length);
        return data.toByteArray();
    }
}
