package com.dorderix.hacontrol.ble;

/**
 * Process-wide singleton that holds the OTA link, apart from the links that BLEManager keeps.
 */
public class BLEControl {

    private static BLEControl instance;

    private BLEConnection mConnection = null;

    private BLEControl() {

    }

    public static BLEControl getBLEControl() {
        if (instance == null) {
            synchronized (BLEControl.class) {
                if (instance == null) {
                    instance = new BLEControl();
                }
            }
        }
        return instance;
    }

    public synchronized BLEConnection getConnection() {
        return mConnection;
    }

    /**
     * Closes the OTA link held before, if any, and holds this one.
     */
    public synchronized void setConnection(BLEConnection connection) {
        disconnect();
        mConnection = connection;
    }

    /**
     * Closes the OTA link and forgets it; does nothing when there is none.
     */
    public synchronized void disconnect() {
        if (mConnection != null) {
            mConnection.disconnect();
            mConnection = null;
        }
    }
}
