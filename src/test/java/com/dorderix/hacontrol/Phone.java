package com.dorderix.hacontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.dorderix.hacontrol.ble.BLEControl;
import com.dorderix.hacontrol.ble.BLEManager;
import com.dorderix.hacontrol.ble.BLEModule;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The uni-app host's part on Robolectric's phone, and the hearing aids it sees: a page's Activity
 * with BLEModule on it, Bluetooth on, and devices whose GATT link comes up when the app connects.
 */
public class Phone {

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public final BLEModule module = new BLEModule();

    public Phone(boolean bleFeature) throws Exception {
        // The singletons live on across tests; each phone starts with fresh ones.
        for (Class<?> singleton : new Class<?>[]{BLEManager.class, BLEControl.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        shadowOf(adapter).setEnabled(true);
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    /**
     * A device that advertises under the name from now on, seen by running and later scans, and takes a link.
     */
    public BluetoothDevice advertise(String address, String name) {
        BluetoothDevice device = device(address, true);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, null, -60, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /**
     * A device with one characteristic to write and to notify, whose link comes up or fails.
     */
    public BluetoothDevice device(String address, boolean linkComesUp) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            if (!linkComesUp) {
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(UUID.randomUUID(),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(data);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(data);
            shadowOf(activity.getSystemService(BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            shadowOf(gatt).notifyConnection(address);
        });
        return device;
    }

    /**
     * The device's side of its newest link.
     */
    public static BluetoothGatt link(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The device sends data to the phone.
     */
    public static void notify(BluetoothDevice device, byte[] value) {
        BluetoothGatt gatt = link(device);
        BluetoothGattCharacteristic data = gatt.getServices().get(0).getCharacteristics().get(0);
        data.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
    }

    /**
     * A JS callback that keeps each payload as JSON.
     */
    public static class Calls implements UniJSCallback {

        public final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            payloads.add(JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /**
         * The next payload, after what the main thread has queued, waiting for background tasks.
         */
        public String next() throws InterruptedException {
            shadowOf(Looper.getMainLooper()).idle();
            return payloads.poll(20, TimeUnit.SECONDS);
        }
    }
}
