package com.lordera.bluetooth;

import java.nio.ByteBuffer;

public interface BluetoothCallbacks {
    /**
     * Called when socket connects or disconnects, stops, etc.
     */
    void OnConnectionChange(boolean success);

    /**
     * When socket received data
     */
    void OnData(ByteBuffer bb, int length);

    /**
     * type is 0 to 3, or an exception's hash code.
     */
    void OnMessage(int type, String message);
}
