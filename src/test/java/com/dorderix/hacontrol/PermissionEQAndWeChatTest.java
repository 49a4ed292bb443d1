/*
 * Checks the location permission flow, EQ rounding, and that the WeChat callback Activity starts,
 * all on Robolectric.
 */
package com.dorderix.hacontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.dorderix.hacontrol.ble.BLEModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import uni.UNI6650D19.wxapi.WXEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionEQAndWeChatTest {

    private final Phone.Calls calls = new Phone.Calls();

    @Test
    public void checkLocationPermissionAnswersAtOnceOrAfterTheUsersChoice() throws Exception {
        Phone phone = new Phone(true);
        // Without the permissions the module asks first. The first answer decides, because the
        // second is always granted.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            phone.module.checkLocationPermission(calls);
            ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
            // Nothing is answered before the user's choice comes back.
            assertTrue(calls.payloads.isEmpty());
            phone.module.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{answer, PackageManager.PERMISSION_GRANTED});
            assertTrue(calls.next().contains("\"result\":" + (answer == PackageManager.PERMISSION_GRANTED)));
        }

        // Once both permissions are held, the answer comes at once without a request, so it is
        // polled without idling the looper.
        shadowOf(phone.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phone.module.checkLocationPermission(calls);
        assertTrue(calls.payloads.poll().contains("\"result\":true"));
    }

    @Test
    public void convertEQRoundsEachBand() {
        // 3.4 rounds down to 3, -2.6 rounds to -3, and 0.0 stays 0.
        assertArrayEquals(new int[]{3, -3, 0}, new BLEModule().convertEQ(new double[]{3.4, -2.6, 0.0}));
    }

    @Test
    public void weChatCallbackActivityStarts() {
        // Creating and setting up the Activity must not throw.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get() != null);
    }
}
