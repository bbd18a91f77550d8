package gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.ble.BleListener;

import com.belderen.wmsenshub_enterprise.services.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * GATT client used by BleConnection when tracking is enabled. It connects to the lock, discovers
 * its services, enables notifications on the notify characteristic (prefix ffe4) and writes whole
 * frames to the write characteristic (prefix ffe9), split into packets that fit the current MTU.
 * The listener hears the same events as from LockService: onConnecting, onConnected,
 * onNotificationEnabled (ready for commands), onDataReceived and onConnectionLost. Listener calls
 * are made on the main thread.
 */
public class GattClient {

    private static final String TAG = "GattClient";

    /**
     * ATT header bytes taken from the MTU for each write.
     */
    private static final int ATT_HEADER = 3;

    private final Context context;
    private final BleListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;

    private final List<byte[]> packetQueue = new ArrayList<>();
    private boolean writing;
    private volatile boolean ready;
    private volatile boolean disconnectRequested;
    private volatile int mtu = 23;

    public GattClient(Context context, BleListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Opens the link. Service discovery and the notification set-up follow from the callbacks.
     */
    @SuppressLint("MissingPermission")
    public void connectDevice(BluetoothDevice device) {
        if (device == null)
            return;

        disconnectRequested = false;
        ready = false;
        notifyListener(Event.CONNECTING);

        // The transport overload exists from API 23. TRANSPORT_LE forces an LE link on dual-mode
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            bluetoothGatt = device.connectGatt(context, false, gattCallback);
        else
            bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * Queues one frame. It goes out in packets of MTU minus 3 bytes (20 with the default MTU), each
     * after the previous write is confirmed. With autoClean, packets still waiting from an earlier
     * frame are dropped first.
     */
    public void sendData(byte[] data, boolean autoClean) {
        if (data == null)
            return;

        synchronized (packetQueue) {
            if (autoClean)
                packetQueue.clear();

            int size = Math.max(1, mtu - ATT_HEADER);
            int index = 0;
            do {
                int length = Math.min(size, data.length - index);
                byte[] packet = new byte[length];
                System.arraycopy(data, index, packet, 0, length);
                packetQueue.add(packet);
                index += length;
            } while (index < data.length);
        }

        writeNext(false);
    }

    /**
     * Returns the disconnect request; the link is dropped only when the request is enqueued.
     */
    public DisconnectRequest disconnect() {
        return new DisconnectRequest();
    }

    /**
     * Releases the GATT client. No event is reported afterwards.
     */
    @SuppressLint("MissingPermission")
    public synchronized void close() {
        ready = false;
        disconnectRequested = true;
        synchronized (packetQueue) {
            packetQueue.clear();
            writing = false;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        txCharacteristic = null;
        rxCharacteristic = null;
    }

    public class DisconnectRequest {

        @SuppressLint("MissingPermission")
        public void enqueue() {
            disconnectRequested = true;
            ready = false;
            if (bluetoothGatt != null)
                bluetoothGatt.disconnect();
        }
    }

    /**
     * Writes the head of the queue unless a write is still waiting for its confirmation. The
     * confirmation calls this again with previousDone set.
     */
    @SuppressLint("MissingPermission")
    private void writeNext(boolean previousDone) {
        byte[] packet;
        synchronized (packetQueue) {
            if (previousDone)
                writing = false;
            if (writing || packetQueue.isEmpty() || bluetoothGatt == null || txCharacteristic == null)
                return;
            packet = packetQueue.remove(0);
            writing = true;
        }

        txCharacteristic.setValue(packet);
        txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        if (!bluetoothGatt.writeCharacteristic(txCharacteristic)) {
            Log.e(TAG, "Characteristic write refused");
            synchronized (packetQueue) {
                writing = false;
            }
        }
    }

    /**
     * Matches the first four hex digits of the UUID's high bits, as LockService does, so
     * 0000ffe9-0000-1000-8000-00805f9b34fb gives "ffe9".
     */
    private static String uuidPrefix(UUID uuid) {
        String hex = Long.toHexString(uuid.getMostSignificantBits());
        return hex.length() < 4 ? hex : hex.substring(0, 4);
    }

    /**
     * Picks the write and notify characteristics and turns notifications on. Without both, the
     * client never becomes ready and the caller's own timer ends the session.
     */
    @SuppressLint("MissingPermission")
    private void setUpCharacteristics(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String prefix = uuidPrefix(characteristic.getUuid());
                if (prefix.equals("ffe9"))
                    txCharacteristic = characteristic;
                else if (prefix.equals("ffe4"))
                    rxCharacteristic = characteristic;
            }
        }

        if (txCharacteristic == null || rxCharacteristic == null) {
            Log.e(TAG, "Lock characteristics not found");
            return;
        }

        gatt.setCharacteristicNotification(rxCharacteristic, true);
        BluetoothGattDescriptor descriptor = rxCharacteristic.getDescriptor(UUID.fromString(AppUtils.descriptorUuid));
        if (descriptor == null) {
            Log.e(TAG, "Notification descriptor not found");
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private void onData(BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (!ready || rxCharacteristic == null || !characteristic.getUuid().equals(rxCharacteristic.getUuid()))
            return;
        if (value == null || value.length == 0)
            return;

        if (disconnectRequested)
            return;

        final byte[] data = value.clone();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataReceived(data);
            }
        });
    }

    private enum Event { CONNECTING, CONNECTED, READY, LOST }

    /**
     * Events after a disconnect or close asked for here are not reported.
     */
    private void notifyListener(final Event event) {
        if (disconnectRequested && event != Event.CONNECTING)
            return;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case CONNECTING:
                        listener.onConnecting();
                        break;
                    case CONNECTED:
                        listener.onConnected();
                        break;
                    case READY:
                        listener.onNotificationEnabled();
                        break;
                    case LOST:
                        listener.onConnectionLost();
                        break;
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt = gatt;
                notifyListener(Event.CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasReady = ready;
                ready = false;
                synchronized (packetQueue) {
                    packetQueue.clear();
                    writing = false;
                }
                // Only a link that drops on its own is reported; a failed connect attempt is left
                // to the caller's connect timer.
                if (wasReady)
                    notifyListener(Event.LOST);
                close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                setUpCharacteristics(gatt);
            else
                Log.e(TAG, "Service discovery failed: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ready = true;
                notifyListener(Event.READY);
            } else
                Log.e(TAG, "Descriptor write failed: " + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS)
                Log.e(TAG, "Characteristic write failed: " + status);
            writeNext(true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onData(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onData(characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                mtu = newMtu;
        }
    };
}
