/*
 * Checks connectOTA, doOTA and resetOTA through Phone. connectOTA scans for the address and holds
 * the link in BLEControl, doOTA sends a file's bytes over that link with progress payloads, and
 * resetOTA closes the link. Phone clears BLEControl's singleton, so each test starts with no OTA
 * link.
 */
package com.dorderix.hacontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OTATest {

    private static final String HA = "00:11:22:33:44:55";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Phone.Calls calls = new Phone.Calls();

    private static JSONObject options(String key, String value) {
        JSONObject options = new JSONObject();
        options.put(key, value);
        return options;
    }

    /**
     * A phone with HA-01 advertising and connected as the OTA link.
     */
    private Phone connectOTA() throws Exception {
        Phone phone = new Phone(true);
        phone.advertise(HA, "HA-01");
        phone.module.connectOTA(options("address", HA), calls);
        // Success carries the address as data.
        assertEquals("{\"data\":\"" + HA + "\",\"msg\":\"连接成功\",\"result\":true}", calls.next());
        return phone;
    }

    @Test
    public void doOTASendsTheWholeFileWithRisingProgress() throws Exception {
        Phone phone = connectOTA();
        BluetoothGatt gatt = Phone.link(phone.adapter.getRemoteDevice(HA));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Replaces the link's callback with one that records each written value, so the bytes put
        // on the air end up in received.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                received.write(c.getValue(), 0, c.getValue().length);
            }
        });
        // Distinct byte values, so a lost, repeated or reordered byte shows in the comparison.
        byte[] image = new byte[50];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        File file = folder.newFile();
        Files.write(file.toPath(), image);

        phone.module.doOTA(options("path", file.getPath()), calls);
        // 40, 80 and 100 percent of 50 bytes are 20, 40 and 50 bytes sent. Each comes through
        // invokeAndKeepAlive before the final invoke.
        for (int percent : new int[]{40, 80, 100}) {
            assertEquals("{\"data\":" + percent + ",\"msg\":\"onProgress\",\"result\":true}", calls.next());
        }
        assertEquals("{\"msg\":\"升级成功\",\"result\":true}", calls.next());
        assertArrayEquals(image, received.toByteArray());
    }

    @Test
    public void resetOTAClosesTheLink() throws Exception {
        Phone phone = connectOTA();
        phone.module.resetOTA(calls);
        assertEquals("{\"msg\":\"重置OTA成功\",\"result\":true}", calls.next());
        // The GATT link on the device's side ends closed.
        assertTrue(shadowOf(Phone.link(phone.adapter.getRemoteDevice(HA))).isClosed());

        // With the link gone, doOTA refuses before reading the file.
        phone.module.doOTA(options("path", folder.newFile().getPath()), calls);
        assertEquals("{\"msg\":\"OTA设备未连接\",\"result\":false}", calls.next());
    }

    @Test
    public void otaAnswersFailureWithTheReason() throws Exception {
        Phone phone = new Phone(true);
        // There is no OTA link yet, so the empty file is never read.
        phone.module.doOTA(options("path", folder.newFile().getPath()), calls);
        assertEquals("{\"msg\":\"OTA设备未连接\",\"result\":false}", calls.next());
        // HA never advertises on this phone, so the scan waits out its 10 s and finds nothing;
        // next() waits up to 20 s.
        phone.module.connectOTA(options("address", HA), calls);
        assertEquals("{\"msg\":\"未找到设备\",\"result\":false}", calls.next());

        phone = connectOTA();
        // A path with no file behind it: the reading error comes back with its message as data.
        phone.module.doOTA(options("path", new File(folder.getRoot(), "missing.bin").getPath()), calls);
        assertTrue(calls.next().contains("\"msg\":\"读取固件失败\",\"result\":false"));
    }
}
