package com.dorderix.hacontrol;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: a page's calls to BLEModule, as the uni-app host makes them, on Robolectric's phone
 * with two devices advertising. It prints what comes back and asserts nothing.
 * Run by name: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(true);
        Phone.Calls events = new Printing("BLE callback");
        Phone.Calls scan = new Printing("startScan");
        Phone.Calls connect = new Printing("connect");

        phone.module.setBLECallback(events);
        events.next();
        phone.module.startScan("HA", scan);
        scan.next();
        BluetoothDevice aid = phone.advertise("00:11:22:33:44:55", "HA-01");
        phone.advertise("66:77:88:99:AA:BB", "Speaker");
        scan.next();
        phone.module.stopScan();
        scan.next();
        phone.module.connect(aid.getAddress(), connect);
        connect.next();
        System.out.println("isConnected: " + phone.module.isConnected(aid.getAddress()));
        System.out.println("getConnectedDevices: " + phone.module.getConnectedDevices(null));
        phone.module.write(aid.getAddress(), new short[]{1, 2});
        System.out.println("write [1,2] put on the air: " + Arrays.toString(shadowOf(Phone.link(aid)).getLatestWrittenBytes()));
        Phone.notify(aid, new byte[]{9, 8});
        events.next();
        phone.module.disconnect(aid.getAddress());
        events.next();
        System.out.println("getConnectedDevices: " + phone.module.getConnectedDevices(null));
    }

    /**
     * The page's callback: prints each payload as JSON.
     */
    private static class Printing extends Phone.Calls {

        private final String name;

        Printing(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            System.out.println(name + ": " + JSON.toJSONString(data));
            super.invoke(data);
        }
    }
}
