/*
 * Drives BLEModule through Phone on Robolectric and checks the JSON that reaches the page. events
 * collects what the callback set by setBLECallback receives, and calls collects each method's own
 * answers. next() runs the main looper before taking the oldest payload, so each assertion
 * consumes payloads in the order they were given.
 */
package com.dorderix.hacontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BLEModuleTest {

    private static final String HA = "00:11:22:33:44:55";

    private final Phone.Calls events = new Phone.Calls();
    private final Phone.Calls calls = new Phone.Calls();

    /**
     * A phone with the BLE callback set, and HA-01 found by a scan and connected.
     */
    private Phone connected() throws Exception {
        Phone phone = new Phone(true);
        phone.module.setBLECallback(events);
        // Takes the onBluetoothEnable payload, so later reads of events see only link events.
        events.next();
        phone.module.startScan("HA", calls);
        phone.advertise(HA, "HA-01");
        // Drops the scan's onDiscoveryStarted and onFoundDevice payloads, which leaves connect's
        // answer next.
        calls.payloads.clear();
        phone.module.connect(HA, calls);
        assertTrue(calls.next().contains("连接成功"));
        return phone;
    }

    private static byte[] written(Phone phone) {
        // Bytes of the last write on the device's newest link.
        return shadowOf(Phone.link(phone.adapter.getRemoteDevice(HA))).getLatestWrittenBytes();
    }

    @Test
    public void setBLECallbackTellsBluetoothStateOrMissingBLE() throws Exception {
        new Phone(true).module.setBLECallback(events);
        assertEquals("{\"data\":true,\"type\":\"onBluetoothEnable\"}", events.next());

        new Phone(false).module.setBLECallback(events);
        // Without the BLE system feature, the callback gets an error instead of the Bluetooth
        // state.
        assertTrue(events.next().contains("\"type\":\"onError\""));
    }

    @Test
    public void startScanReportsMatchingDevicesAndStopScanEndsItOnce() throws Exception {
        Phone phone = new Phone(true);
        phone.module.startScan("HA", calls);
        phone.advertise(HA, "HA-01");
        phone.advertise("66:77:88:99:AA:BB", "Speaker");
        phone.module.stopScan();
        // The second stopScan must add nothing, as the empty queue below checks.
        phone.module.stopScan();

        assertEquals("{\"msg\":\"onDiscoveryStarted\",\"result\":true}", calls.next());
        String found = calls.next();
        assertTrue(found, found.contains("onFoundDevice") && found.contains(HA));
        // Speaker does not match "HA", so it gives no onFoundDevice before the end.
        assertEquals("{\"msg\":\"onDiscoveryFinished\",\"result\":true}", calls.next());
        assertTrue(calls.payloads.isEmpty());

        // Bluetooth switched off while the scan runs, with no background BLE scanning left on.
        phone.module.startScan("HA", calls);
        calls.payloads.clear();
        // With Bluetooth off and background scanning off, stopScan must still answer
        // onDiscoveryFinished.
        shadowOf(phone.adapter).setBleScanAlwaysAvailable(false);
        shadowOf(phone.adapter).setEnabled(false);
        phone.module.stopScan();
        assertEquals("{\"msg\":\"onDiscoveryFinished\",\"result\":true}", calls.next());
    }

    @Test
    public void connectLinksFoundAndUnseenDevicesOnce() throws Exception {
        Phone phone = connected();
        assertTrue(phone.module.isConnected(HA));
        assertTrue(phone.module.getConnectedDevices(null).toJSONString().contains(HA));
        phone.module.connect(HA, calls);
        // A second connect to a linked address answers without opening another link.
        assertTrue(calls.next().contains("当前设备已连接"));

        // This device never advertised, so connecting needs no earlier scan result.
        phone.device("66:77:88:99:AA:BB", true);
        phone.module.connect("66:77:88:99:AA:BB", calls);
        assertTrue(calls.next().contains("连接成功"));
        assertEquals(2, phone.module.getConnectedDevices(null).size());
    }

    @Test
    public void connectAnswersFailureWhenTheLinkFails() throws Exception {
        Phone phone = new Phone(true);
        // The link reports a disconnect with status 133 instead of coming up.
        phone.device(HA, false);
        phone.module.connect(HA, calls);
        assertTrue(calls.next().contains("\"msg\":\"连接失败\""));
        assertTrue(phone.module.getConnectedDevices(null).isEmpty());
    }

    @Test
    public void writesPutTheirFramesOnTheAir() throws Exception {
        Phone phone = connected();
        phone.module.write(HA, new short[]{1, 2});
        // write wraps the values in a frame that starts with 'P','A', writeData sends them bare,
        // and writeMMIData's short 5 appears twice in its header. Each short goes out as one byte
        // here.
        assertArrayEquals(new byte[]{'P', 'A', 11, 0, 2, 1, 2}, written(phone));
        phone.module.writeData(HA, new short[]{1, 2});
        assertArrayEquals(new byte[]{1, 2}, written(phone));
        phone.module.writeMMIData(HA, (short) 5, new short[]{1, 2});
        assertArrayEquals(new byte[]{'P', 'A', 7, 0, 5, 8, 0, 5, 1, 2}, written(phone));
    }

    @Test
    public void notificationReachesTheBLECallback() throws Exception {
        Phone phone = connected();
        Phone.notify(phone.adapter.getRemoteDevice(HA), new byte[]{9, 8});
        // The bytes 9, 8 arrive Base64-encoded in the payload, as fastjson writes a byte[].
        assertEquals("{\"data\":{\"address\":\"" + HA + "\",\"data\":\"CQg=\"},\"type\":\"onReceiveData\"}", events.next());
    }

    @Test
    public void disconnectAndADropOnTheDeviceSideGiveOnDisconnected() throws Exception {
        Phone phone = connected();
        phone.module.disconnect(HA);
        assertTrue(events.next().contains("\"type\":\"onDisconnected\""));
        assertTrue(phone.module.getConnectedDevices(null).isEmpty());
        // The app's own disconnect gives exactly one onDisconnected.
        assertTrue(events.payloads.isEmpty());

        phone.module.connect(HA, calls);
        assertTrue(calls.next().contains("连接成功"));
        BluetoothGatt gatt = Phone.link(phone.adapter.getRemoteDevice(HA));
        // A drop on the device's side, faked by calling the newest link's callback with status 8;
        // the module reports it and forgets the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(events.next().contains("\"type\":\"onDisconnected\""));
        assertTrue(phone.module.getConnectedDevices(null).isEmpty());
    }

    @Test
    public void resetSendsTheFactoryResetFrameOrSaysWhyNot() throws Exception {
        Phone phone = connected();
        phone.module.reset(HA, calls);
        assertEquals("{\"msg\":\"恢复出厂设置成功\",\"result\":true}", calls.next());
        // The frame sent for a reset.
        assertArrayEquals(new byte[]{'P', 'A', 7, 0, 3, 8, 0, (byte) 0xE4}, written(phone));

        // An empty address and an unlinked one fail with their reasons.
        phone.module.reset("", calls);
        assertEquals("{\"msg\":\"地址不能为空\",\"result\":false}", calls.next());
        phone.module.reset("66:77:88:99:AA:BB", calls);
        assertEquals("{\"msg\":\"该设备未连接\",\"result\":false}", calls.next());
    }
}
