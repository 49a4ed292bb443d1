package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for DCloud's uni-app SDK, the host that loads this plug-in (no registry serves it):
 * the base class of a JS-callable module. The host sets mUniSDKInstance and forwards permission
 * answers to onRequestPermissionsResult.
 */
public class UniModule {

    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
