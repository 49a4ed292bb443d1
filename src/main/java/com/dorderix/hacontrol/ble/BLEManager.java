/*
 * Keeps one process-wide controller that scans for BLE devices, holds connections by device
 * address and forwards events to the uni-app page. A scan started by startScan stores each newly
 * seen device in mDeviceMap and reports it through the scan callback. connect then reuses a stored
 * connection, builds one from a scan result, or builds one from the bare address, and keeps it in
 * mConnMap. The write methods frame bytes and pass them to the stored connection, and connection
 * events come back through the BLEConnStateListener methods. Events without a per-call callback go
 * through onKeepAliveCallback, which posts them to the main thread for the callback set by
 * setBLECallback.
 */
package com.dorderix.hacontrol.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.awota.ota.ble.DeviceObjBLE;
import com.dorderix.hacontrol.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BLEManager implements BLEConnStateListener {

    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static BLEManager instance;

    /**
     * Page-level callback for events not tied to one call, such as errors, Bluetooth state,
     * disconnections and received data; events handled while it is null are dropped by mHandler.
     */
    private UniJSCallback mBLECallback = null;
    /**
     * Callback of the latest startScan; it keeps receiving onFoundDevice and onDiscoveryFinished
     * after that call has returned.
     */
    protected UniJSCallback scanCallback = null;

    //已扫描到的设备
    private Map<String, ScanResult> mDeviceMap = new HashMap<>();
    //已建立连接的设备
    private Map<String, BLEConnection> mConnMap = new HashMap<>();

    /**
     * Name substring from the last startScan; null or empty lets every device through.
     */
    private String mFilter = null;

    /**
     * Non-null exactly while a scan started here is running; stopScan uses it as that flag, so a
     * second stopScan does nothing and sends no second onDiscoveryFinished.
     */
    private Runnable mScanRunnable = null;

    /**
     * Context from the first setBLECallback; getConnectDevice and reset use it for their
     * connection checks, so they need that call to have happened first.
     */
    private Context mContext = null;

    private BLEManager() {

    }

    public static BLEManager getInstance() {
        // Double-checked: the lock is taken only while no instance exists, and the inner test
        // keeps two racing callers from building two instances.
        if (instance == null) {
            synchronized (BLEManager.class) {
                if (instance == null) {
                    instance = new BLEManager();
                }
            }
        }
        return instance;
    }

    public void setBLECallback(Context context, UniJSCallback callback) {
        if (mBLECallback == null) {
            // Stored before the checks because onKeepAliveCallback delivers to this field; a
            // failed check still leaves it set, so every later call takes the else branch and the
            // checks and onBluetoothEnable happen once per process.
            mBLECallback = callback;
            mContext = context;
            //1.是否支持BLE
            PackageManager pm = context.getPackageManager();
            if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                onKeepAliveCallback("onError", "不支持BLE！");
                return;
            }

            //2.蓝牙适配器是否可用
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                onKeepAliveCallback("onError", "蓝牙不支持！");
                return;
            }

            //3.蓝牙是否打开
            onKeepAliveCallback("onBluetoothEnable", adapter.isEnabled());

        } else {
            mBLECallback = callback;
        }
    }

    /**
     * 开始扫描设备
     *
     * @param filterName 扫描设备名称过滤
     * @param callback
     */
    public void startScan(String filterName, UniJSCallback callback) {
        // Stops any running scan first, so its callback gets onDiscoveryFinished before the new
        // scan starts and only one timeout is ever pending.
        stopScan();

        //1.蓝牙适配器是否可用
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.invoke(new Result<>(false, "onError", "蓝牙不支持！"));
            return;
        }

        //2.蓝牙是否打开
        if (!adapter.isEnabled()) {
            callback.invoke(new Result<>(false, "onError", "请先开启蓝牙"));
            return;
        }

        //3.开启扫描之前，判断版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Filter, device list and callback are replaced only once Bluetooth is known to be on;
            // a rejected call leaves these fields as they were.
            this.mFilter = filterName;
            mDeviceMap.clear();
            this.scanCallback = callback;

            //开始扫描
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            // Results go to mScanCallback, the same object for every scan, which is why stopScan
            // can stop the scan with it.
            bluetoothLeScanner.startScan(mScanCallback);
            callback.invokeAndKeepAlive(new Result<>(true, "onDiscoveryStarted"));

            //定时停止扫描
            mScanRunnable = new Runnable() {
                @Override
                public void run() {
                    stopScan();
                }
            };
            // Auto-stop after 30000 ms (30 s); a manual stopScan or a new startScan removes this
            // runnable first.
            mHandler.postDelayed(mScanRunnable, 30000);
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        if (mScanRunnable != null) {
            // Cancels the pending timeout so it cannot fire later against a newer scan.
            mHandler.removeCallbacks(mScanRunnable);
            mScanRunnable = null;

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // There is no scanner while Bluetooth is off, and then no scan left to stop.
                    BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                    if (bluetoothLeScanner != null) {
                        bluetoothLeScanner.stopScan(mScanCallback);
                    }
                    if (scanCallback != null) {
                        scanCallback.invokeAndKeepAlive(new Result<>(true, "onDiscoveryFinished"));
                    }
                }
            }
        }
    }

    /**
     * 获取已连接的设备列表
     *
     * @return
     */
    public JSONArray getConnectedDevices() {
        // One entry per stored connection, whether or not its link is still up; each is serialized
        // from the connection's device.
        JSONArray array = new JSONArray();
        for (BLEConnection conn : mConnMap.values()) {
            JSONObject deviceObj = convertBluetoothDevice(conn.getBluetoothDevice());
            array.add(deviceObj);
        }
        return array;
    }

    /**
     * 连接设备
     *
     * @param context
     * @param address
     * @param callback
     */
    public void connect(Context context, String address, UniJSCallback callback) {
        // Asks the system for the GATT state, so a stored but dropped connection goes on to be
        // reconnected below rather than refused.
        if (isConnected(context, address)) {
            callback.invokeAndKeepAlive(new Result<>(false, "当前设备已连接"));
            return;
        }

        // Three sources, tried in order: a stored connection is reconnected, a scanned device gets
        // a new connection carrying its scan RSSI, and any other address is looked up on the
        // adapter.
        BLEConnection connection = mConnMap.get(address);
        if (connection != null) {
            try {
                connection.connect(context);
                // Success is reported as soon as connect returns without throwing; otherwise the
                // exception's message is passed back.
                callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(connection.getBluetoothDevice())));
            } catch (Exception e) {
                e.printStackTrace();
                callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
            }
            return;
        }

        if (mDeviceMap.containsKey(address)) {
            ScanResult scanResult = mDeviceMap.get(address);
            if (scanResult == null) {
                return;
            }

            try {
                connection = new BLEConnection(context, this, scanResult.getDevice(), 1);
                connection.RSSI = scanResult.getRssi();
                // Stored only after the constructor succeeds, so a failed attempt leaves no entry
                // and the next connect starts over.
                mConnMap.put(address, connection);
                callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(scanResult.getDevice())));
            } catch (Exception e) {
                e.printStackTrace();
                callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
            }

        } else {

            // Fallback for devices not seen by the current scan, including ones found in an
            // earlier scan, since startScan clears mDeviceMap.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BluetoothDevice device = adapter.getRemoteDevice(address);
                try {
                    connection = new BLEConnection(context, this, device, 1);
                    mConnMap.put(address, connection);
                    callback.invokeAndKeepAlive(new Result<>(true, "连接成功", convertBluetoothDevice(connection.getBluetoothDevice())));
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.invokeAndKeepAlive(new Result<>(false, "连接失败", e.getMessage()));
                }
            }
        }
    }

    /**
     * 断开连接
     *
     * @param address
     */
    public void disconnect(String address) {
        // The link is closed, onDisconnected is posted with the device, then the entry is removed;
        // an unknown address does nothing, so a repeat call sends no second event.
        BLEConnection connection = mConnMap.get(address);
        if (connection != null) {
            connection.disconnect();
            onKeepAliveCallback("onDisconnected", convertBluetoothDevice(connection.getBluetoothDevice()));
            mConnMap.remove(address);
        }
    }

    /**
     * 是否已连接
     *
     * @param context
     * @param address
     * @return
     */
    public boolean isConnected(Context context, String address) {
        // A null or empty address counts as not connected before any lookup.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        BLEConnection connection = mConnMap.get(address);
        if (connection == null) {
            return false;
        }
        // Presence in mConnMap is not enough; only the system's GATT state STATE_CONNECTED counts.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        int state = manager.getConnectionState(connection.getBluetoothDevice(), BluetoothProfile.GATT);
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * 写入数据
     *
     * @param address
     * @param data
     */
    public void writeData(String address, byte[] data) {
        BLEConnection connection = mConnMap.get(address);
        if (connection == null) {
            return;
        }
        try {
            // Bytes go out as given, with no frame header, unlike writeHAData and writeMMIData.
            connection.write(data,"writeData",0);
        } catch (Exception e) {
            e.printStackTrace();
            // These writes have no callback of their own, so a failed one reaches the page as onError.
            onKeepAliveCallback("onError", e.getMessage());
        }
    }

    /**
     * 写入数据
     *
     * @param address
     * @param data
     */
    public void writeHAData(String address, byte[] data) {
        BLEConnection connection = mConnMap.get(address);
        if (connection == null) {
            return;
        }
        // Null or empty payloads are dropped silently, before any frame is built.
        if (data == null || data.length <= 0) {
            return;
        }
        // Frame is a 5-byte header plus payload: 'P', 'A', command 11, a zero byte, then the
        // payload length; e.g. data {1, 2} becomes P A 11 0 2 1 2, seven bytes.
        byte[] sendData = new byte[data.length + 4 + 1];
        sendData[0] = 'P';  //标识头
        sendData[1] = 'A';
        sendData[2] = 11;   //命令
        sendData[3] = 0;
        // The length field is one byte and the cast keeps only the low 8 bits, so payloads longer
        // than 255 bytes do not fit it.
        sendData[4] = (byte) data.length;  //长度
        for (int i = 0; i < data.length; i++) {
            sendData[i + 5] = data[i];  //数据
        }
        try {
            connection.write(sendData,"writeHAData",0);
        } catch (Exception e) {
            e.printStackTrace();
            // These writes have no callback of their own, so a failed one reaches the page as onError.
            onKeepAliveCallback("onError", e.getMessage());
        }
    }

    /**
     * 写入MMI数据
     *
     * @param address
     * @param data
     */
    public void writeMMIData(String address, byte command, byte[] data) {
        BLEConnection connection = mConnMap.get(address);
        if (connection == null) {
            return;
        }
        if (data == null || data.length <= 0) {
            return;
        }
        // A 5-byte header, a 3-byte sub-header (8, 0, command) and the payload; e.g. command 16
        // with data {5} gives P A 7 0 4 8 0 16 5, nine bytes.
        byte[] sendData = new byte[data.length + 3 + 4 + 1];
        sendData[0] = 'P';  //标识头
        sendData[1] = 'A';
        sendData[2] = 7;    //命令
        sendData[3] = 0;
        sendData[4] = (byte) (data.length + 3);  //长度，多了3个
        sendData[5] = 8;
        sendData[6] = 0;
        sendData[7] = command;
        for (int i = 0; i < data.length; i++) {
            sendData[i + 8] = data[i];
        }
        try {
            connection.write(sendData,"writeMMIData",0);
        } catch (Exception e) {
            e.printStackTrace();
            // These writes have no callback of their own, so a failed one reaches the page as onError.
            onKeepAliveCallback("onError", e.getMessage());
        }
    }

    /**
     * 设备扫描回调接口
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Null results and results without a device are skipped.
            if (result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            if (device == null) {
                return;
            }
            // With a filter set, nameless devices are dropped and matching uses case-sensitive
            // String.contains: filter "HA" passes "My-HA01" but not "my-ha01".
            if (!TextUtils.isEmpty(mFilter)) {
                //过滤
                if (TextUtils.isEmpty(device.getName())) {
                    return;
                }
                if (!device.getName().contains(mFilter)) {
                    return;
                }
            }
            String address = device.getAddress();
            // Each address is stored and reported once per scan; later results for it, including
            // newer RSSI values, are ignored.
            if (!mDeviceMap.containsKey(address)) {
                mDeviceMap.put(address, result);
                if (scanCallback != null) {
                    scanCallback.invokeAndKeepAlive(new Result<>(true, "onFoundDevice", convertBluetoothDevice(device)));
                }
            }
        }
    };

    /**
     * Runs on the main looper, so page callbacks posted by onKeepAliveCallback arrive on the main
     * thread whichever thread posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages whose what is not 1, or that arrive while no page callback is set, are
            // discarded.
            if (msg.what == 1 && mBLECallback != null) {
                JSONObject object = (JSONObject) msg.obj;
                if (object != null) {
                    mBLECallback.invokeAndKeepAlive(object);
                }
            }
            return false;
        }
    });

    /**
     * Wraps the event as {type, data} and queues it rather than invoking directly, so delivery is
     * asynchronous and keeps posting order.
     */
    private void onKeepAliveCallback(String type, Object data) {
        JSONObject dataObj = new JSONObject();
        dataObj.put("type", type);
        dataObj.put("data", data);

        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = dataObj;
        mHandler.sendMessage(msg);
    }

    /**
     * 将BluetoothDevice序列化成JsonObject
     *
     * @param device
     * @return
     */
    private JSONObject convertBluetoothDevice(BluetoothDevice device) {
        JSONObject deviceObj = new JSONObject();
        // A null device yields an empty object, not null; uuids is added only when the device
        // reports some.
        if (device != null) {
            deviceObj.put("name", device.getName());
            deviceObj.put("address", device.getAddress());
            deviceObj.put("type", device.getType());
            deviceObj.put("bondState", device.getBondState());
            if (device.getUuids() != null) {
                List<String> uuids = new ArrayList<>();
                ParcelUuid[] parcelUuids = device.getUuids();
                for (ParcelUuid parcelUuid : parcelUuids) {
                    uuids.add(parcelUuid.toString());
                }
                deviceObj.put("uuids", uuids);
            }
        }
        return deviceObj;
    }

    /**
     * 获取连接设备
     *
     * @param address
     * @return
     */
    public DeviceObjBLE getConnectDevice(String address) throws Exception {
        // Uses mContext from setBLECallback and throws unless the system reports a GATT
        // connection.
        if (!isConnected(mContext, address)) {
            throw new Exception("设备未连接");
        }
        return mConnMap.get(address).getDeviceObj();
    }

    /**
     * Answers through a one-shot invoke, unlike connect's keep-alive replies; failure messages
     * come from the exception.
     */
    public void reset(String address, UniJSCallback callback) {
        if (!isConnected(mContext, address)) {
            callback.invoke(new Result<>(false, "该设备未连接"));
            return;
        }
        BLEConnection connection = mConnMap.get(address);
        try {
            //恢复出厂设置命令
            connection.getDeviceObj().send_MMI_command((byte) -28);
            // Success means only that send_MMI_command returned without throwing.
            callback.invoke(new Result<>(true, "恢复出厂设置成功"));
        } catch (Exception e) {
            callback.invoke(new Result<>(false, e.getMessage()));
        }
    }

    /**********************BLEConnStateListener******************************/

    @Override
    public void onGRSConnected() {

    }

    /**
     * Empty, so this event produces no page message.
     */
    @Override
    public void onGRSConnectFail(Exception e) {

    }

    @Override
    public void onBLEDisconnected(String address) {
        // A dropped link goes through the same path as a page-requested disconnect: onDisconnected
        // is posted and the entry removed, so the next connect builds a fresh connection.
        disconnect(address);
    }

    @Override
    public void onScanFail(String message) {

    }

    @Override
    public void onDataCallback(String address, byte[] data) {
        // Empty packets produce no event; others go out as onReceiveData with the address and the
        // raw bytes.
        if (data != null && data.length > 0) {
            JSONObject dataObj = new JSONObject();
            dataObj.put("address", address);
            dataObj.put("data", data);
            onKeepAliveCallback("onReceiveData", dataObj);
        }
    }

}
