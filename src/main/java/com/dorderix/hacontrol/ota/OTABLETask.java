package com.dorderix.hacontrol.ota;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.dorderix.hacontrol.ble.BLEConnection;
import com.dorderix.hacontrol.ble.BLEControl;
import com.dorderix.hacontrol.model.Result;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Sends the firmware image in the file at the options' "path" to the device of the OTA link.
 * Progress goes through invokeAndKeepAlive (msg "onProgress", data the percentage), the end
 * through invoke.
 */
public class OTABLETask extends AsyncTask<JSONObject, Void, Void> {

    private final UniJSCallback mCallback;

    /**
     * @param context unused: the OTA link is already open
     */
    public OTABLETask(Context context, UniJSCallback callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(JSONObject... params) {
        BLEConnection connection = BLEControl.getBLEControl().getConnection();
        if (connection == null) {
            mCallback.invoke(new Result<>(false, "OTA设备未连接"));
            return null;
        }
        byte[] image;
        try {
            File file = new File(params[0].getString("path"));
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                image = new byte[(int) file.length()];
                in.readFully(image);
            }
        } catch (Exception e) {
            mCallback.invoke(new Result<>(false, "读取固件失败", e.getMessage()));
            return null;
        }
        try {
            connection.getDeviceObj().send_firmware(image,
                    percent -> mCallback.invokeAndKeepAlive(new Result<>(true, "onProgress", percent)));
            mCallback.invoke(new Result<>(true, "升级成功"));
        } catch (Exception e) {
            mCallback.invoke(new Result<>(false, "升级失败", e.getMessage()));
        }
        return null;
    }
}
