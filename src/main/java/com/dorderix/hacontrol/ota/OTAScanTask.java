/*
 * Looks for one device by address with a BLE scan and makes it the OTA link that BLEControl holds,
 * answering the JS callback once from the background thread. doInBackground reads the address, and
 * scanAndConnect starts the scan and waits on mScanDone. The scan callback releases that wait on a
 * match, and onScanFail releases it on a scan error. After the wait the scan is stopped and the
 * answer chosen in order: scan error, no device, then the outcome of a single connection attempt.
 * As the link's listener the task also forgets the OTA link when it drops.
 */
package com.dorderix.hacontrol.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorderix.hacontrol.ble.BLEConnStateListener;
import com.dorderix.hacontrol.ble.BLEConnection;
import com.dorderix.hacontrol.ble.BLEControl;
import com.dorderix.hacontrol.model.Result;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Scans for the device whose "address" the options give and connects it as BLEControl's OTA link.
 * Answers once through the callback: success with the address, or failure with the reason.
 */
public class OTAScanTask extends AsyncTask<JSONObject, Void, Void> implements BLEConnStateListener {

    /**
     * Upper bound on the wait for a match: a scan that finds nothing ends with 未找到设备 after 10 s.
     */
    private static final long SCAN_TIMEOUT_MS = 10000;

    private final Context mContext;
    private final UniJSCallback mCallback;
    /**
     * Count of one, so the first match or scan error releases the wait, and later countDown calls
     * do nothing.
     */
    private final CountDownLatch mScanDone = new CountDownLatch(1);
    private String mAddress;
    /**
     * Written on the scan callback's thread and read by the background thread after the wait,
     * hence volatile.
     */
    private volatile BluetoothDevice mDevice;
    private volatile String mScanError;

    public OTAScanTask(Context context, UniJSCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        mAddress = params[0].getString("address");
        mCallback.invoke(scanAndConnect());
        return null;
    }

    private Result<String> scanAndConnect() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return new Result<>(false, "请先开启蓝牙");
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(mScanCallback);
        try {
            // The wait's result is not needed, because timeout, match and error are told apart by
            // mDevice and mScanError below. On interrupt the flag is restored and whatever was
            // found so far is used.
            mScanDone.await(SCAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Switched off meanwhile, Bluetooth has no scanner and no scan left to stop.
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        // A scan error wins even when a device was also matched.
        if (mScanError != null) {
            return new Result<>(false, mScanError);
        }
        if (mDevice == null) {
            return new Result<>(false, "未找到设备");
        }
        try {
            // One attempt, so a link that is not up within BLEConnection's timeout fails at once.
            // setConnection then closes any earlier OTA link, and a failure's message comes back
            // as data.
            BLEControl.getBLEControl().setConnection(new BLEConnection(mContext, this, mDevice, 1));
            return new Result<>(true, "连接成功", mAddress);
        } catch (Exception e) {
            return new Result<>(false, "连接失败", e.getMessage());
        }
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Addresses match regardless of case, so aa:bb:… finds AA:BB:…. A later matching
            // result overwrites mDevice with the same device.
            if (device != null && device.getAddress().equalsIgnoreCase(mAddress)) {
                mDevice = device;
                mScanDone.countDown();
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Routed through the listener method so the error is stored and the wait ends early.
            onScanFail("扫描失败：" + errorCode);
        }
    };

    /**********************BLEConnStateListener******************************/

    @Override
    public void onGRSConnected() {

    }

    @Override
    public void onGRSConnectFail(Exception e) {

    }

    /**
     * The OTA link dropped on the device's side: it is closed and forgotten.
     */
    @Override
    public void onBLEDisconnected(String address) {
        // Only drops on the device's side arrive here, because BLEConnection does not report its
        // own disconnect.
        BLEControl.getBLEControl().disconnect();
    }

    @Override
    public void onScanFail(String message) {
        mScanError = message;
        mScanDone.countDown();
    }

    @Override
    public void onDataCallback(String address, byte[] data) {

    }
}
