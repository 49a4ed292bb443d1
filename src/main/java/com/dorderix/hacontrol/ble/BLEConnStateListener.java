package com.dorderix.hacontrol.ble;

/**
 * Events of a BLEConnection (and of the scan that precedes an OTA link).
 */
public interface BLEConnStateListener {

    void onGRSConnected();

    void onGRSConnectFail(Exception e);

    void onBLEDisconnected(String address);

    void onScanFail(String message);

    void onDataCallback(String address, byte[] data);
}
