package com.awota.ota.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.function.IntConsumer;

/**
 * Stand-in for the device object of the com.awota OTA library (no registry serves it): it talks to
 * a hearing aid over an open GATT link, through the link's writable characteristic.
 */
public class DeviceObjBLE {

    // The default ATT MTU (23) less its 3-byte header.
    private static final int CHUNK_SIZE = 20;

    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic writer;

    public DeviceObjBLE(BluetoothGatt gatt, BluetoothGattCharacteristic writer) {
        this.gatt = gatt;
        this.writer = writer;
    }

    /**
     * Sends the command in the MMI frame 'P','A',7,0,3,8,0,command, with no data bytes.
     */
    public void send_MMI_command(byte command) throws Exception {
        send(new byte[]{'P', 'A', 7, 0, 3, 8, 0, command});
    }

    /**
     * Sends the firmware image in chunks; after each one, progress gets the part sent so far in percent.
     */
    public void send_firmware(byte[] image, IntConsumer progress) throws Exception {
        for (int offset = 0; offset < image.length; offset += CHUNK_SIZE) {
            int end = Math.min(offset + CHUNK_SIZE, image.length);
            send(Arrays.copyOfRange(image, offset, end));
            progress.accept((int) (end * 100L / image.length));
        }
    }

    private synchronized void send(byte[] data) throws Exception {
        writer.setValue(data);
        // The stack refuses a write while the previous one is under way.
        for (int i = 0; !gatt.writeCharacteristic(writer); i++) {
            if (i == 50) {
                throw new Exception("写入失败");
            }
            Thread.sleep(20);
        }
    }
}
