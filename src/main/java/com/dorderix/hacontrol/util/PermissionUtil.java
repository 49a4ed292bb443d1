/*
 * Asks the Activity for fine and coarse location and tells one listener the outcome. The answer
 * comes at once when both are already held; otherwise it comes after the Activity's result is
 * passed to onRequestPermissionsResult. The listener waits in mListener between the two calls.
 */
package com.dorderix.hacontrol.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Asks for the location permissions that BLE scanning needs. The Activity's answer reaches
 * onRequestPermissionsResult through the host, which completes the pending listener.
 */
public class PermissionUtil {

    /**
     * Marks the request so that onRequestPermissionsResult ignores the results of other requests.
     */
    private static final int REQUEST_CODE = 0x4C4F;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private static PermissionUtil instance;

    /**
     * Only one request waits at a time; a second request made before the answer replaces the first
     * listener.
     */
    private OnPermissionListener mListener = null;

    private PermissionUtil() {

    }

    public static PermissionUtil getInstance() {
        if (instance == null) {
            synchronized (PermissionUtil.class) {
                if (instance == null) {
                    instance = new PermissionUtil();
                }
            }
        }
        return instance;
    }

    public void requestPermissions(Activity activity, OnPermissionListener listener) {
        boolean granted = true;
        for (String permission : PERMISSIONS) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onCompleted(true, "已授权");
            return;
        }
        mListener = listener;
        activity.requestPermissions(PERMISSIONS, REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || mListener == null) {
            return;
        }
        // An empty result, as a cancelled request gives, counts as refused; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        OnPermissionListener listener = mListener;
        // Cleared before the call, so a repeated result does not answer twice and the listener may
        // start a new request.
        mListener = null;
        listener.onCompleted(granted, granted ? "授权成功" : "授权被拒绝");
    }

    public interface OnPermissionListener {
        void onCompleted(boolean result, String msg);
    }
}
