/*
 * Drives AndroidBluetoothLayer under Robolectric by bonding shadow devices on the default adapter,
 * starting the layer and checking the callbacks it fires. Each callback becomes one text event in
 * a shared queue, and until() reads those events in arrival order. connect() is the common setup:
 * it bonds a decoy device and one offering SERIAL, then waits for a successful connection. Tests
 * that feed or read data create the RFCOMM socket before start() so they hold the socket whose
 * streams they use.
 */
package com.lordera.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBluetoothLayerTest {
    static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Volatile because the test thread sets it and the thread that fires OnMessage reads it; null
     * means no event stops the layer.
     */
    volatile String stopOn;
    final AndroidBluetoothLayer layer = new AndroidBluetoothLayer(new BluetoothCallbacks() {
        public void OnConnectionChange(boolean success) { events.add("connected " + success); }
        // Decodes only the first length bytes of the backing array, so writing "hello" yields
        // "data hello".
        public void OnData(ByteBuffer bb, int length) { events.add("data " + new String(bb.array(), 0, length)); }
        public void OnMessage(int type, String message) {
            String event = type + " " + message;
            events.add(event);
            // Calls stop() from inside the callback, so a test can stop the layer at an exact
            // point in the connect sequence.
            if (event.equals(stopOn)) layer.stop();
        }
    });
    /**
     * Keeps bonding order, and each bond() call installs the whole set so earlier devices stay
     * bonded.
     */
    final Set<BluetoothDevice> bonded = new LinkedHashSet<>();

    BluetoothDevice bond(String address, String name, UUID... uuids) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // With no UUIDs the device's UUIDs are left unset, which is how the "Bare" device is
        // built.
        if (uuids.length > 0) {
            ParcelUuid[] ids = new ParcelUuid[uuids.length];
            for (int i = 0; i < uuids.length; i++) ids[i] = new ParcelUuid(uuids[i]);
            shadowOf(device).setUuids(ids);
        }
        bonded.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        return device;
    }

    /** The events up to and including the first that equals last. */
    List<String> until(String last) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        String event;
        do {
            // Waits up to ten seconds per event; a null fails the test and lists the events seen
            // so far.
            event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + last + " after " + seen, event);
            seen.add(event);
        } while (!event.equals(last));
        return seen;
    }

    BluetoothSocket connect() throws Exception {
        bond("00:11:22:33:44:01", "Other", UUID.randomUUID());
        // The device offering SERIAL is bonded second, after a decoy with a random UUID, so the
        // layer has to pick it out by UUID.
        BluetoothSocket socket = bond("00:11:22:33:44:02", "Serial", SERIAL).createRfcommSocketToServiceRecord(SERIAL);
        layer.start();
        List<String> seen = until("connected true");
        assertTrue(seen.toString(), seen.contains("0 Connected to Serial"));
        assertTrue(layer.isRunning());
        return socket;
    }

    @Test
    public void connectsToTheBondedDeviceOfferingTheSerialUuid() throws Exception {
        connect();
    }

    @Test
    public void receivedDataReachesOnDataUntilTheDeviceCloses() throws Exception {
        OutputStream device = shadowOf(connect()).getInputStreamFeeder();
        device.write("hello".getBytes());
        until("data hello");
        device.write("again".getBytes());
        until("data again");
        device.close();
        until("connected false");
        // Waits for the layer's thread to finish before checking isRunning, because "connected
        // false" can arrive before the thread ends.
        layer.bluetoothThread.join(5000);
        assertFalse(layer.isRunning());
    }

    /**
     * readFully blocks until every byte arrives, so the timeout stops a hang if a packet is never
     * written.
     */
    @Test(timeout = 10000)
    public void sentPacketsArriveInOrder() throws Exception {
        InputStream device = shadowOf(connect()).getOutputStreamSink();
        layer.sendPacket("one".getBytes());
        layer.sendPacket("two".getBytes());
        // Six bytes are "one" plus "two", three each.
        byte[] received = new byte[6];
        new DataInputStream(device).readFully(received);
        assertEquals("onetwo", new String(received));
    }

    @Test
    public void stopClosesTheSocketAndEndsTheReadLoop() throws Exception {
        BluetoothSocket socket = connect();
        layer.stop();
        assertFalse(socket.isConnected());
        // Bytes fed after stop() must not keep the run going; the run still has to end with
        // "connected false".
        shadowOf(socket).getInputStreamFeeder().write("late".getBytes());
        until("connected false");
    }

    @Test
    public void stopWhileConnectingEndsTheRunOnceConnected() throws Exception {
        stopOn = "0 Connected to Serial";
        bond("00:11:22:33:44:02", "Serial", SERIAL);
        layer.start();
        until("connected false");
    }

    @Test
    public void noDeviceWithTheSerialUuidIsReported() throws Exception {
        bond("00:11:22:33:44:01", "Bare");
        // The stale device's UUID fetch reports success while the bare one keeps the default, so
        // the expected messages differ between them.
        shadowOf(bond("00:11:22:33:44:02", "Stale", UUID.randomUUID())).setFetchUuidsWithSdpResult(true);
        layer.start();
        List<String> seen = until("connected false");
        assertTrue(seen.toString(), seen.contains("0 Couldn't update UUID cache for Bare"));
        assertTrue(seen.toString(), seen.contains("3 Updating UUID cache for Stale"));
        assertTrue(seen.toString(), seen.contains("1 None of the bonded devices had the correct service UUID"));
        assertFalse(seen.toString(), seen.contains("0 Connected to Stale"));
    }

    @Test
    public void aFailedConnectIsReported() throws Exception {
        // Closing this socket first makes the layer's connect attempt fail.
        bond("00:11:22:33:44:02", "Serial", SERIAL).createRfcommSocketToServiceRecord(SERIAL).close();
        layer.start();
        assertTrue(until("connected false").contains("2 Couldn't connect to Serial"));
    }

    @Test
    public void aMissingConnectPermissionIsReported() throws Exception {
        // With this flag the shadow device throws SecurityException, and the permission message
        // must be the event just before "connected false".
        shadowOf(bond("00:11:22:33:44:02", "Serial", SERIAL)).setShouldThrowSecurityExceptions(true);
        layer.start();
        List<String> seen = until("connected false");
        assertTrue(seen.toString(), seen.get(seen.size() - 2).endsWith(" Bluetooth connect permission required."));
    }

    @Test
    public void sendingBeforeAConnectionIsReportedNotThrown() throws Exception {
        layer.sendPacket("lost".getBytes());
        // Any event within ten seconds passes; an exception from sendPacket would fail the test
        // first.
        assertNotNull(events.poll(10, TimeUnit.SECONDS));
    }
}
