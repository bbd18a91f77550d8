/*
 * Bluetooth LE client for one lock device at a time, reporting connection progress and received
 * bytes to a BleListener. connect opens GATT, and gattCallback moves connectionState through
 * "CONNECTING", "CONNECTED", "SERVICE_DISCOVERED" and "ACTION_DATA_SET". findCharacteristics picks
 * the TX and RX characteristics, and setNotificationEnabled writes the RX descriptor; once that
 * write succeeds, data flows. writeQueue sends a list of packets one per write, each next packet
 * sent from onCharacteristicWrite. A drop during the first connection attempt triggers one delayed
 * reconnect. The static connectionInProgress flag blocks further connect calls until it is
 * cleared.
 */
package com.belderen.wmsenshub_enterprise.services;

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

import com.belderen.wmsenshub_enterprise.App;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * Manages connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class LockService {

    private static final String TAG = "a";

    /**
     * connect sets the static guard but never clears it. Only this setter and the reconnect
     * runnable reset it.
     */
    public static void setConnectionInProgress(boolean connectionInProgress) {
        LockService.connectionInProgress = connectionInProgress;
    }

    /**
     * Static, so the guard spans every LockService: while any instance holds it, connect on all
     * instances returns false.
     */
    private static boolean connectionInProgress = false;

    /**
     * "" means no open GATT. The other values assigned in this class are "CONNECTING",
     * "CONNECTED", "SERVICE_DISCOVERED", "ACTION_DATA_SET" and "DISCONNECTED". Each GATT callback
     * checks it and ignores events that arrive in the wrong phase.
     */
    public String connectionState = "";
    /**
     * A plain-text trace of events. This class only ever appends to it.
     */
    private String log = "";

    private boolean isReconnecting = false;

    /**
     * Bound to the Looper of the thread that creates this object, so the reconnect runs on that
     * thread.
     */
    private Handler reconnectHandler = new Handler(Looper.myLooper());
    /**
     * Clears the static guard first; otherwise connect would return false. isReconnecting is never
     * cleared in this class, so an instance makes at most one automatic reconnect.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            log += "Reconnecting. ";
            connectionInProgress = false;
            connect(deviceAddress);
            isReconnecting = true;
        }
    };

    private Context context;
    private BleListener bleCallback;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice bluetoothDevice;
    private String deviceAddress;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * The packets still to send. The passed list is consumed in place, so it must be mutable.
     */
    private List<byte[]> writeQueue;
    /**
     * The last requested notification state. onDescriptorWrite reads it to pick which listener
     * method to call.
     */
    private boolean notificationEnabled;

    public LockService(Context context, BleListener bleCallback) {
        this.context = context;
        this.bleCallback = bleCallback;
    }

    /**
     * Only non-null, non-empty values reach the listener.
     */
    private void onDataReceived(final BluetoothGattCharacteristic characteristic) {
        if (characteristic.getValue() != null) {
            final byte[] rx = characteristic.getValue();
            if (rx.length > 0) {
                bleCallback.onDataReceived(rx);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void writeQueue(List<byte[]> writeQueue) {
        this.writeQueue = writeQueue;
        if(writeQueue != null && writeQueue.size() > 0){
            txCharacteristic.setValue(this.writeQueue.get(0));
            Log.e(TAG, "Queue Size: " + writeQueue.size());
            this.writeQueue.remove(0);
            txCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            bluetoothGatt.writeCharacteristic(txCharacteristic);
        }
    }

    /**
     * Tear-down order: cancel a pending reconnect, disconnect if the link is not already down,
     * then refresh the cache and close. Nulling gattCallback and the handler leaves this instance
     * with no callback or reconnect path for any later connect.
     */
    public void cleanup(){
        removeReconnectHandler();
        if (!connectionState.equals("") && !connectionState.equals("DISCONNECTED"))
            disconnect();
        if (!connectionState.equals("")) {
            refreshGattCache();
            closeGatt();
        }
        bluetoothGatt = null;
        gattCallback = null;
        log += "clean BleService. ";
    }

    @SuppressLint("MissingPermission")
    public synchronized void closeGatt() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
        deviceAddress = null;
        bluetoothDevice = null;
        connectionState = "";
        rxCharacteristic = null;
        txCharacteristic = null;
        log += " Closed. ";
    }

    @SuppressLint("MissingPermission")
    public synchronized boolean connect(String address) {

        if (connectionInProgress)
            return false;
        connectionInProgress = true;

        if (App.getInstance().getBluetoothAdapter() == null || address == null)
            return false;
        bluetoothDevice = App.getInstance().getBluetoothAdapter().getRemoteDevice(address);
        if (bluetoothDevice == null)
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
        } else {
            bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        log += "Connection Requested. ";
        connectionState = "CONNECTING";
        deviceAddress = address;
        return true;
    }

    /* BEGIN GATT CALLBACK */

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            log += "onConnectionStateChanged status: " + status + " newStatus: " + newState + ". ";
            bluetoothGatt = gatt;

            switch (newState) {

                case BluetoothProfile.STATE_CONNECTING:

                    // STATE_CONNECTING is forwarded only once the data phase has been reached.
                    if (connectionState.equals("ACTION_DATA_SET")) {
                        bleCallback.onConnecting();
                    }
                    break;

                case BluetoothProfile.STATE_CONNECTED:

                    // Only a connection this class requested moves on. Service discovery then
                    // continues in onServicesDiscovered.
                    if (connectionState.equals("CONNECTING")) {
                        log += "connected. ";
                        connectionState = "CONNECTED";
                        bluetoothGatt = gatt;
                        bluetoothGatt.discoverServices();
                        bleCallback.onConnected();
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:

                    bluetoothGatt = gatt;

                    if (connectionState.equals("CONNECTING") && !isReconnecting) {
				/*
				 * Auto BLE reconnect: if the connection attempt drops before it was
				 * established, reset the GATT and try again after a delay.
				 */
                        log += "Reconnect after 3 secs. ";
                        Log.e(TAG, "Reconnecting");
                        isReconnecting = true;
                        // closeGatt clears deviceAddress, so it is saved and restored for the
                        // delayed runnable.
                        String deviceAddress = LockService.this.deviceAddress;
                        disconnect();
                        refreshGattCache();
                        closeGatt();
                        LockService.this.deviceAddress = deviceAddress;
                        if (reconnectHandler != null && reconnectRunnable != null)
                            reconnectHandler.postDelayed(reconnectRunnable, 3000);
                    }
                    else if (!connectionState.equals("CONNECTING") && !connectionState.equals("")) {

                        // A link that was up, or that disconnect() asked down, is closed.
                        refreshGattCache();
                        closeGatt();
                        // GATT_SUCCESS here is a requested disconnect. Only other statuses
                        // report a lost connection.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            bleCallback.onConnectionLost();
                        }
                    }
                    break;
            }
        }

        @Override
        // Notification of a changed characteristic value from the device
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Incoming data is forwarded only after notifications are on.
            if (connectionState.equals("ACTION_DATA_SET")) {
                onDataReceived(characteristic);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure the state stays "CONNECTED" and discovery is not retried.
            if (connectionState.equals("CONNECTED")) {
                bluetoothGatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connectionState = "SERVICE_DISCOVERED";
                    findCharacteristics();
                    log += "Service Discovered. ";
                }
                else {
                    log += "Failed to discover service. ";
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Chains queued writes. Each successful write sends the next packet until the queue is
            // empty.
            if (connectionState.equals("ACTION_DATA_SET")) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(writeQueue != null && writeQueue.size() > 0) {
                        writeQueue(writeQueue);
                    }
                }
                else {
                    log += "Characteristics write failed. ";
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only a successful enable moves the state to "ACTION_DATA_SET", which unlocks data
            // delivery and write chaining. A failed write is only logged, and the state stays
            // "SERVICE_DISCOVERED".
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (notificationEnabled) {
                    log += "Notification enabled. ";
                    connectionState = "ACTION_DATA_SET";
                    bleCallback.onNotificationEnabled();
                }
                else {
                    log += "Notification disabled. ";
                    bleCallback.onNotificationDisabled();
                }
            }
            else {
                log += "descriptor write failed. ";
            }
        }
    };

    /* END GATT CALLBACK*/

    @SuppressLint("MissingPermission")
    public synchronized void disconnect() {
        if (App.getInstance().getBluetoothAdapter() == null || bluetoothGatt == null)
            return;
        // Setting "DISCONNECTED" before gatt.disconnect makes the STATE_DISCONNECTED event take
        // the close branch, not the reconnect branch.
        connectionState = "DISCONNECTED";
        bluetoothGatt.disconnect();
        log += "Disconnected. ";
    }

    /**
     * Matches each characteristic by the first four hex digits of its UUID's most significant
     * bits. Long.toHexString drops leading zeros, so 0000ffe9-0000-1000-… gives "ffe900001000" and
     * then "ffe9". The last match across all services wins. Notifications are enabled only when
     * both TX and RX were found.
     */
    public void findCharacteristics() {

        List<BluetoothGattService> gattServices = getGattServices();

        if (gattServices == null)
            return;

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            Log.e(TAG, "GATT Service" + gattService.getUuid().toString());
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String LArchStr = Long.toHexString(gattService.getUuid().getMostSignificantBits()).substring(0, 4);
                String uuid = Long.toHexString(gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                Log.e(TAG, "GATT Char" + gattCharacteristic.getUuid().toString());

                if (uuid.equals("ffe9")) {
                    this.txCharacteristic = gattCharacteristic;
                    Log.e(TAG, "TXChar: " + txCharacteristic.getUuid().toString());
                    Log.e(TAG, "ServiceUUID: " + gattService.getUuid());
                    Log.e(TAG, "TX UUID: " + gattCharacteristic.getUuid());
                }
                uuid = Long.toHexString(gattCharacteristic.getUuid().getMostSignificantBits()).substring(0, 4);
                if (uuid.equals("ffe4")) {
                    this.rxCharacteristic = gattCharacteristic;
                    Log.e(TAG, "rxChar: " + rxCharacteristic.getUuid().toString());
                    Log.e(TAG, "ServiceUUID: " + gattService.getUuid());
                    Log.e(TAG, "TX UUID: " + gattCharacteristic.getUuid());
                }
            }
        }
        if ( rxCharacteristic != null && txCharacteristic != null)
            setNotificationEnabled(true);
    }


    /**
     * Returns null when no GATT is open, which makes findCharacteristics stop early.
     */
    public List<BluetoothGattService> getGattServices() {
        if (bluetoothGatt == null)
            return null;
        return bluetoothGatt.getServices();
    }

    /**
     * True only when App holds both a BluetoothManager and an adapter.
     */
    public boolean isBluetoothAvailable() {
        if(App.getInstance().getBluetoothManager() == null) {
            return false;
        } else {
            return App.getInstance().getBluetoothAdapter() != null;
        }
    }

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection to drop cached services.
     * Any exception, including a missing method, yields false.
     */
    public synchronized boolean refreshGattCache() {
        try {
            if (bluetoothGatt != null) {
                Method refreshMethod = BluetoothGatt.class.getMethod("refresh");
                if (refreshMethod != null) {
                    boolean b = (Boolean) refreshMethod.invoke(bluetoothGatt);
                    if (b) log += "Cache Refreshed. ";
                    return b;
                }
            }
        }
        catch (Exception e) {

        }
        return false;
    }

    /**
     * Cancels a pending reconnect and nulls both fields. The null check in the disconnect branch
     * then keeps any later drop from posting another retry.
     */
    public void removeReconnectHandler() {
        if (reconnectHandler != null && reconnectRunnable != null) {
            log += "Reconnect Handler Removed. ";
            reconnectHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
            reconnectHandler = null;
        }
    }

    @SuppressLint("MissingPermission")
    public void setNotificationEnabled(boolean enable) {
        notificationEnabled = enable;
        if (App.getInstance().getBluetoothAdapter() != null && bluetoothGatt != null) {
            bluetoothGatt.setCharacteristicNotification(rxCharacteristic, enable);
            BluetoothGattDescriptor bluetoothGattDescriptor = rxCharacteristic.getDescriptor(UUID.fromString(AppUtils.descriptorUuid));
            bluetoothGattDescriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
        }
    }
}
