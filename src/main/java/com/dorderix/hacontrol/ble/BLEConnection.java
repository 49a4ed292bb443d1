package com.dorderix.hacontrol.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.awota.ota.ble.DeviceObjBLE;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One GATT link to a device. Data is written to the device's writable characteristic and arrives
 * as notifications of its notifying characteristic; both are picked by their properties.
 */
public class BLEConnection {

    private static final long CONNECT_TIMEOUT_MS = 10000;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public int RSSI;

    private final BLEConnStateListener mListener;
    private final BluetoothDevice mDevice;
    private final int mAttempts;

    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriter;
    private DeviceObjBLE mDeviceObj;
    private volatile CountDownLatch mReady = new CountDownLatch(0);
    private volatile boolean mClosing;

    /**
     * Returns once the link is up and its services are found.
     *
     * @param attempts how many times the link is tried before this gives up
     */
    public BLEConnection(Context context, BLEConnStateListener listener, BluetoothDevice device, int attempts) throws Exception {
        mListener = listener;
        mDevice = device;
        mAttempts = attempts;
        connect(context);
    }

    /**
     * (Re)opens the link; throws when it fails or is not up within CONNECT_TIMEOUT_MS.
     */
    public void connect(Context context) throws Exception {
        Exception failure = null;
        for (int i = 0; i < mAttempts; i++) {
            disconnect();
            mClosing = false;
            mWriter = null;
            mReady = new CountDownLatch(1);
            mGatt = mDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (mReady.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS) && mWriter != null) {
                mListener.onGRSConnected();
                return;
            }
            failure = new Exception(mDevice.getAddress() + " 连接失败");
        }
        disconnect();
        mListener.onGRSConnectFail(failure);
        throw failure;
    }

    /**
     * Closes the link; unlike a drop on the device's side, this is not reported to the listener.
     */
    public void disconnect() {
        mClosing = true;
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public DeviceObjBLE getDeviceObj() {
        return mDeviceObj;
    }

    /**
     * @param caller  the name of the calling method, given in the error
     * @param retries how many more times a write that the stack refuses (busy) is tried
     */
    public synchronized void write(byte[] data, String caller, int retries) throws Exception {
        if (mWriter == null) {
            throw new Exception(caller + ": 设备未连接");
        }
        mWriter.setValue(data);
        for (int i = 0; !mGatt.writeCharacteristic(mWriter); i++) {
            if (i >= retries) {
                throw new Exception(caller + ": 写入失败");
            }
            Thread.sleep(20);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !mClosing) {
                if (mReady.getCount() > 0) {
                    mReady.countDown();
                } else {
                    mListener.onBLEDisconnected(mDevice.getAddress());
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic writer = null;
            BluetoothGattCharacteristic notifier = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    int properties = characteristic.getProperties();
                    if (writer == null && (properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writer = characteristic;
                    }
                    if (notifier == null && (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifier = characteristic;
                    }
                }
            }
            if (writer != null && notifier != null && gatt.setCharacteristicNotification(notifier, true)) {
                mDeviceObj = new DeviceObjBLE(gatt, writer);
                mWriter = writer;
                BluetoothGattDescriptor config = notifier.getDescriptor(CLIENT_CONFIG);
                if (config != null && config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        && gatt.writeDescriptor(config)) {
                    return; // ready once the device confirms, in onDescriptorWrite
                }
            }
            mReady.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mReady.countDown();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mListener.onDataCallback(mDevice.getAddress(), characteristic.getValue());
        }
    };
}
