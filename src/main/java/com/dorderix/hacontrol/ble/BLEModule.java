/*
 * Exposes the BLE functions to uni-app pages as JS-callable methods, each checking its arguments
 * and delegating to the shared BLEManager, the OTA tasks or the EQ helper. Number arrays from JS
 * arrive as shorts and are cut to bytes here before the manager frames them. Methods marked
 * uiThread = false return their value to JS synchronously, while connect runs the manager call on
 * a background AsyncTask.
 */
package com.dorderix.hacontrol.ble;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorderix.hacontrol.model.Result;
import com.dorderix.hacontrol.ota.OTABLETask;
import com.dorderix.hacontrol.ota.OTAScanTask;
import com.dorderix.hacontrol.util.PermissionUtil;
import com.hacontrol.equtils.EQUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BLEModule extends UniModule {

    /**
     * Forwards permission results to PermissionUtil so the listener passed in
     * checkLocationPermission can complete.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 检测蓝牙扫描所需定位权限
     *
     * @param jsCallback
     */
    @UniJSMethod
    public void checkLocationPermission(final UniJSCallback jsCallback) {
        // Permissions can only be requested from an Activity; with any other context nothing is
        // requested and jsCallback is not called.
        if (mUniSDKInstance.getContext() instanceof Activity) {
            Activity act = (Activity) mUniSDKInstance.getContext();
            PermissionUtil.getInstance().requestPermissions(act, new PermissionUtil.OnPermissionListener() {
                @Override
                public void onCompleted(boolean result, String msg) {
                    // Reply is {result, msg} as handed over by PermissionUtil.
                    if (jsCallback != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("result", result);
                        obj.put("msg", msg);
                        jsCallback.invoke(obj);
                    }
                }
            });
        }
    }

    /**
     * 设置回调接口
     *
     * @param callback
     */
    @UniJSMethod
    public void setBLECallback(UniJSCallback callback) {
        BLEManager.getInstance().setBLECallback(mUniSDKInstance.getContext(), callback);
    }

    /**
     * 开始蓝牙扫描
     *
     * @param deviceNameFilter
     * @param callback
     */
    @UniJSMethod
    public void startScan(String deviceNameFilter, UniJSCallback callback) {
        // Without a callback the scan is not started, since the manager reports results only
        // through it.
        if (callback == null) {
            return;
        }
        BLEManager.getInstance().startScan(deviceNameFilter, callback);
    }

    /**
     * 停止蓝牙扫描
     */
    @UniJSMethod
    public void stopScan() {
        BLEManager.getInstance().stopScan();
    }

    /**
     * 是否已连接
     *
     * @param address 要判断的设备
     * @return
     */
    @UniJSMethod(uiThread = false)
    public boolean isConnected(String address) {
        return BLEManager.getInstance().isConnected(mUniSDKInstance.getContext(), address);
    }

    /**
     * 连接设备
     *
     * @param address  要连接的设备
     * @param callback
     */

    @UniJSMethod
    public void connect(final String address, UniJSCallback callback) {
        if (TextUtils.isEmpty(address)) {
            // An empty address returns without calling back.
            return;
        }
        // BLEManager.connect runs off the UI thread, so its callbacks are invoked from the
        // AsyncTask worker.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... empty) {
                BLEManager.getInstance().connect(mUniSDKInstance.getContext(), address, callback);
                return null;
            }

        }.execute();
    }

    /**
     * 断开设备
     *
     * @param address
     */
    @UniJSMethod
    public void disconnect(String address) {
        BLEManager.getInstance().disconnect(address);
    }

    /**
     * 获取已连接的设备列表
     *
     * @return
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getConnectedDevices(String address) {
        // The address argument is not used; every stored connection is listed.
        return BLEManager.getInstance().getConnectedDevices();
    }


    /**
     * 向设备发送HA数据
     *
     * @param address
     * @param data
     */
    @UniJSMethod
    public void write(String address, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Each short keeps only its low 8 bits: 300 becomes 44 and 255 becomes the byte -1.
        byte[] sendData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            sendData[i] = (byte) (data[i] & 0xFF);
        }
        BLEManager.getInstance().writeHAData(address, sendData);
    }

    @UniJSMethod
    public void writeData(String address, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        // Same conversion as write, but sent through writeData without a frame.
        byte[] sendData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            sendData[i] = (byte) (data[i] & 0xFF);
        }
        BLEManager.getInstance().writeData(address, sendData);
    }

    /**
     * 向设备发送MMI数据
     *
     * @param address
     * @param data
     */
    @UniJSMethod
    public void writeMMIData(String address, short command, short[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] sendData = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            sendData[i] = (byte) (data[i] & 0xFF);
        }
        // The command is cut to one byte the same way as the data.
        BLEManager.getInstance().writeMMIData(address, (byte) (command & 0XFF), sendData);
    }

    @UniJSMethod(uiThread = false)
    public int[] convertEQ(double[] point) {
        // Passes the points to EQUtils and returns its result to JS unchanged.
        return EQUtils.getInstance().convertEQ(point);
    }

    /**
     * OTA相关
     *
     * @param obj
     */

    @UniJSMethod
    public void connectOTA(JSONObject obj, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // A new task per call; the JSON options are passed to it without being read here.
        new OTAScanTask(mUniSDKInstance.getContext(), callback).execute(obj);
    }

    @UniJSMethod
    public void doOTA(JSONObject obj, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        new OTABLETask(mUniSDKInstance.getContext(), callback).execute(obj);
    }

    @UniJSMethod
    public void resetOTA(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // Reports success right after BLEControl's disconnect returns, without waiting for any
        // further state.
        BLEControl.getBLEControl().disconnect();
        callback.invoke(new Result<>(true, "重置OTA成功"));
    }

    @UniJSMethod
    public void reset(String address, UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        // An empty address is rejected here with a reply, before the manager's connection check.
        if (TextUtils.isEmpty(address)) {
            callback.invoke(new Result<>(false, "地址不能为空"));
            return;
        }
        BLEManager.getInstance().reset(address, callback);
    }

}
