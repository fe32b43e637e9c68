/*
 * Connects over RFCOMM to a bonded Bluetooth device that advertises the serial port UUID and
 * relays received bytes, status messages and connection changes to a BluetoothCallbacks. start()
 * runs the single BluetoothSocketTask on a new thread. That task finds and connects a socket,
 * publishes its output stream for sendPacket, and then reads until the socket disconnects, the
 * stream ends or stop() is called. stop() clears the run flag and closes the socket, which makes a
 * blocked read fail and end the worker.
 */
package com.lordera.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class AndroidBluetoothLayer {
    Thread bluetoothThread;
    BluetoothSocketTask bluetoothSocketTask;
    public BluetoothCallbacks callback;
    /**
     * Volatile because the worker thread assigns it while other threads read it in sendPacket.
     */
    private volatile OutputStream outputStream;


    public AndroidBluetoothLayer(BluetoothCallbacks callback){
        this.callback = callback;
        bluetoothSocketTask = new BluetoothSocketTask();
    }

    public void start(){
        // The flag is set before each new thread starts, so the same task object can run again
        // after stop() cleared it.
        bluetoothSocketTask.keepRunning = true;
        bluetoothThread = new Thread(bluetoothSocketTask);
        bluetoothThread.start();
    }

    public void sendPacket(byte[] data){
        try {
            // Before a connection exists this field is null, and the resulting exception is
            // reported through OnMessage with its hash code as the type.
            outputStream.write(data);
        }
        catch (Exception e) {
            callback.OnMessage(e.hashCode(), e.getMessage());
        }
    }

    public void stop(){
        bluetoothSocketTask.stop();
    }

    public boolean isRunning(){
        // Also true while the worker is still searching or connecting, not only once data flows.
        return bluetoothThread!=null && bluetoothThread.isAlive();
    }

    class BluetoothSocketTask implements Runnable {
        private volatile BluetoothSocket socket;
        private volatile boolean keepRunning;


        /**
         * Makes two passes. The first collects bonded devices whose cached UUIDs include the
         * service UUID and asks the others to refresh their cache over SDP without waiting for the
         * result. The second tries the candidates in order and returns the first socket that
         * connects, closing each one that fails. It returns null if no device matches or none
         * connects.
         */
        BluetoothSocket findDevice(Set<BluetoothDevice> pairedDevices, UUID uuid) {
            ArrayList<BluetoothDevice> validDevices = new ArrayList<>();
            for (BluetoothDevice device : pairedDevices) {
                ParcelUuid[] list = device.getUuids();
                boolean found = false;
                callback.OnMessage(0,"Trying device: " + device.getName());
                // A device with no cached UUIDs counts as not found and gets a cache refresh
                // below.
                if (list != null) {
                    for (ParcelUuid id : list) {
                        callback.OnMessage(0,"Found UUID: " + id.getUuid().toString());
                        if (id.getUuid().equals(uuid)) {
                            validDevices.add(device); //store valid devices
                            found = true;
                        }
                    }
                }
                if (!found){
                    if( device.fetchUuidsWithSdp()) {
                        callback.OnMessage(3,"Updating UUID cache for " + device.getName());
                    }
                    else{
                        callback.OnMessage(0,"Couldn't update UUID cache for " + device.getName());
                    }
                }
            }
            if (validDevices.isEmpty()){
                callback.OnMessage(1,"None of the bonded devices had the correct service UUID");
                return null;
            }
            for (BluetoothDevice device: validDevices) {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                    socket.connect();
                    callback.OnMessage(0,"Connected to " + device.getName());
                    return socket;
                } catch (IOException e) {
                    callback.OnMessage(2,"Couldn't connect to " + device.getName());
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
            return null;
        }


        public BluetoothSocketTask(){

        }


        @Override
        public void run() {
            try {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null){
                    callback.OnConnectionChange(false);
                    callback.OnMessage(0,"No Bluetooth adapter");
                    return;
                }
                //Look through the bonded devices
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

                //This is the UUID for a serial bluetooth device
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                // Stored in the field so stop() on another thread can close it.
                socket = findDevice(pairedDevices, uuid);
                if (socket == null){
                    callback.OnConnectionChange(false);
                    callback.OnMessage(0,"Couldn't connect to any devices");
                    return;
                }

                //Once connected, get input and output streams
                final InputStream inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

                callback.OnMessage(0,"Connected to device");
                callback.OnConnectionChange(true);
                while (socket.isConnected() && keepRunning) {
                    // A fresh array each pass keeps the buffer given to OnData from being
                    // overwritten by the next read. Only the first numBytes bytes are valid: a
                    // 10-byte read passes length 10 while bb.remaining() is 256.
                    byte[] raw_data = new byte[256];
                    ByteBuffer bb = ByteBuffer.wrap(raw_data);
                    int numBytes = inputStream.read(raw_data);
                    // A negative count means the remote side closed the stream.
                    if (numBytes < 0) {
                        break;
                    }
                    callback.OnData(bb, numBytes);
                }
                socket.close();
                callback.OnConnectionChange(false);
            } catch (IOException | SecurityException e) {
                // A read interrupted by stop() closing the socket also ends here, so
                // OnConnectionChange(false) is still reported.
                stop();
                callback.OnMessage(e.hashCode(), e.getMessage());
                callback.OnConnectionChange(false);
            }
        }

        /**
         * Can be called from any thread. A failed close also reports the connection as lost.
         */
        void stop(){
            keepRunning = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    callback.OnMessage(e.hashCode(), e.getMessage());
                    callback.OnConnectionChange(false);
                }
            }
        }
    }
}
