/*
 * Checks each device class through its public methods against the same shadows as HostExample.
 * NativeHost records what a device passes to the host, read back with take, and BluetoothRadio
 * yields every socket a connect creates, so a test can act as the remote device. setUp grants the
 * Bluetooth permissions before each test. A timeout of 0 is used where the data is already there
 * when take runs, and 5000 ms where a background thread delivers it.
 */
package com.e1c.piodevice;

import static com.e1c.piodevice.HostExample.decode;
import static com.e1c.piodevice.HostExample.read;
import static com.e1c.piodevice.HostExample.send;
import static com.e1c.piodevice.HostExample.sink;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.e1c.piodevice.host.BluetoothRadio;
import com.e1c.piodevice.host.NativeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

// Each test uses call objects and device addresses of its own: what the host and the radio got stays between tests.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeHost.Bluetooth.class, NativeHost.Server.class, NativeHost.Receiver.class,
        NativeHost.LibLoader.class, BluetoothRadio.Device.class, BluetoothRadio.Socket.class})
public class DevicesTest {

    // Two typed fields and an empty category, for tests where the fields' values do not matter.
    private static final String SCAN = "action_name=com.example.SCAN;action_category_name=;fields=barcode(9),count(5)";

    private Activity m_activity;
    private BluetoothAdapter m_adapter;

    @Before
    public void setUp() {
        m_activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(m_activity.getApplication()).grantPermissions(HostExample.PERMISSIONS);
        m_adapter = BluetoothAdapter.getDefaultAdapter();
    }

    // The connect with flags=1 must succeed, and the caller closes.
    private PBluetooth connected(long callObject, String address) {
        PBluetooth bluetooth = new PBluetooth(m_activity, callObject);
        assertTrue(bluetooth.open("address=" + address + ";flags=1"));
        return bluetooth;
    }

    private void broadcast(Intent intent) {
        m_activity.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs onReceive, so a take
        // with timeout 0 afterwards finds the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairedDevicesAreListedOnceEach() {
        BluetoothDevice printer = m_adapter.getRemoteDevice("00:11:22:33:44:01");
        BluetoothDevice scanner = m_adapter.getRemoteDevice("00:11:22:33:44:02");
        shadowOf(printer).setName("Printer");
        shadowOf(scanner).setName("Scanner");
        shadowOf(m_adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(printer, scanner)));

        String devices = decode(PBluetooth.availibleDevicesEx(m_activity));

        // decode ends each item with "; ", and split drops the trailing empty string, so two
        // paired devices give length 2.
        assertEquals(2, devices.split("; ").length);
        // The info field is the name followed by the address in brackets.
        assertTrue(devices, devices.contains("address=00:11:22:33:44:01, info=Printer [00:11:22:33:44:01]; "));
        assertTrue(devices, devices.contains("address=00:11:22:33:44:02, info=Scanner [00:11:22:33:44:02]; "));
    }

    @Test
    public void connectOpensASocketToTheDevice() throws Exception {
        PBluetooth bluetooth = connected(10, "00:11:22:33:44:10");
        assertEquals(3, bluetooth.getState());
        // Timeout 0 works because open has already made the socket by the time it returns.
        assertTrue(BluetoothRadio.takeSocket("00:11:22:33:44:10", 0).isConnected());
        bluetooth.close();
    }

    @Test
    public void theDeviceReadsWhatIsWritten() throws Exception {
        PBluetooth bluetooth = connected(14, "00:11:22:33:44:14");
        assertTrue(bluetooth.write("to device".getBytes(StandardCharsets.UTF_8)));
        assertEquals("to device", read(sink(BluetoothRadio.takeSocket("00:11:22:33:44:14", 0))));
        bluetooth.close();
    }

    @Test
    public void whatTheDeviceSendsReachesTheHost() throws Exception {
        PBluetooth bluetooth = connected(15, "00:11:22:33:44:15");
        send(BluetoothRadio.takeSocket("00:11:22:33:44:15", 0), "to host");
        // The client's reading thread delivers this, hence the wait.
        byte[] got = NativeHost.take(15, 5000);
        assertArrayEquals("to host".getBytes(StandardCharsets.UTF_8), got);
        bluetooth.close();
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        PBluetooth bluetooth = connected(16, "00:11:22:33:44:16");
        bluetooth.close();
        assertEquals(0, bluetooth.getState());
        // Close ends the socket the radio recorded for this address.
        assertFalse(BluetoothRadio.takeSocket("00:11:22:33:44:16", 0).isConnected());

        // a close that comes while the reading thread reconnects a dropped link ends the new link too
        PBluetooth reconnecting = connected(17, "00:11:22:33:44:17");
        Thread closing = new Thread(reconnecting::close);
        BluetoothSocket second;
        // Closing the feeder ends the client's input stream, so its reading thread reconnects and
        // makes a second socket. Holding the client's lock keeps that reconnect waiting at
        // setConnected while close starts.
        synchronized (reconnecting) { // the reconnect waits at setConnected
            ((ShadowBluetoothSocket) Shadow.extract(BluetoothRadio.takeSocket("00:11:22:33:44:17", 0)))
                    .getInputStreamFeeder().close();
            second = BluetoothRadio.takeSocket("00:11:22:33:44:17", 5000);
            closing.start();
            // Spins until the closing thread is WAITING, which shows close has begun before the
            // lock is released; if close never waits, the test hangs here.
            while (closing.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        // Leaving the block lets the reconnect finish, and the asserts show close also ended the
        // link made after it began.
        closing.join(5000);
        assertEquals(0, reconnecting.getState());
        assertFalse(second.isConnected());
    }

    @Test
    public void aDroppedLinkIsReconnected() throws Exception {
        PBluetooth bluetooth = connected(11, "00:11:22:33:44:11");
        BluetoothSocket first = BluetoothRadio.takeSocket("00:11:22:33:44:11", 0);

        // the device drops the link
        ((ShadowBluetoothSocket) Shadow.extract(first)).getInputStreamFeeder().close();

        // The reconnect's new socket, waited for because it comes from the reading thread.
        BluetoothSocket second = BluetoothRadio.takeSocket("00:11:22:33:44:11", 5000);
        assertNotNull(second);
        send(second, "again");
        byte[] got = NativeHost.take(11, 5000);
        assertArrayEquals("again".getBytes(StandardCharsets.UTF_8), got);
        // The state stays 3 across the reconnect.
        assertEquals(3, bluetooth.getState());
        bluetooth.close();
    }

    @Test
    public void bluetoothOpenErrors() throws Exception {
        PBluetooth bluetooth = new PBluetooth(m_activity, 12);
        assertFalse(bluetooth.open("flags=1"));
        assertEquals(100, bluetooth.lastErrorCode());

        // A device in state 2 refuses another open.
        bluetooth.setState(2);
        assertFalse(bluetooth.open("address=00:11:22:33:44:12"));

        // Call object 0 fails isValid, and the null from takeSocket shows that neither rejected
        // open tried to connect.
        assertFalse(new PBluetooth(m_activity, 0).open("address=00:11:22:33:44:12"));
        assertNull(BluetoothRadio.takeSocket("00:11:22:33:44:12", 0));
    }

    @Test
    public void theCallerReadsTheLastError() {
        PBluetooth bluetooth = new PBluetooth(m_activity, 13);
        // Writing before any open fails and leaves code 1 and its description for the caller.
        assertFalse(bluetooth.write(new byte[] {1}));
        assertEquals(1, bluetooth.lastErrorCode());
        assertEquals("No write operation handler", bluetooth.lastErrorDescription());
    }

    @Test
    public void theServerHandsAnIncomingSocketToTheHost() throws Exception {
        PBTServer server = new PBTServer(m_activity, 20);
        assertTrue(server.open(""));
        assertTrue(server.isListening());
        // A second open fails but leaves the server listening.
        assertFalse(server.open(""));
        assertTrue(server.isListening());

        BluetoothDevice device = m_adapter.getRemoteDevice("00:11:22:33:44:20");
        BluetoothSocket incoming = shadowOf(HostExample.serverSocket(server)).deviceConnected(device);
        BluetoothSocket accepted = NativeHost.take(20, 5000);
        // The server passes the accepted socket to the host unchanged.
        assertSame(incoming, accepted);

        PBluetooth bluetooth = new PBluetooth(m_activity, 21);
        // A fresh client takes over the accepted socket and reports what arrives under its own
        // call object, 21.
        bluetooth.setConnected(accepted, 1);
        send(incoming, "from client");
        byte[] got = NativeHost.take(21, 5000);
        assertArrayEquals("from client".getBytes(StandardCharsets.UTF_8), got);
        bluetooth.close();

        server.close();
        assertFalse(server.isListening());
        assertEquals(0, server.getState());
    }

    @Test
    public void aBroadcastsTypedFieldsReachTheHost() throws Exception {
        PBroadcastReceaver receiver = new PBroadcastReceaver(m_activity, 30);
        assertTrue(receiver.open("action_name=com.example.SCAN;action_category_name=com.example.SHOP;"
                + "fields=barcode(9),count(5),raw(65538)"));
        // Android delivers a broadcast that carries a category only to a filter that lists it; Robolectric does not check
        assertTrue(shadowOf(m_activity.getApplication()).getRegisteredReceivers().get(0).intentFilter
                .hasCategory("com.example.SHOP"));

        broadcast(new Intent("com.example.SCAN").addCategory("com.example.SHOP").putExtra("barcode", "460123")
                .putExtra("count", 7).putExtra("raw", "bytes".getBytes(StandardCharsets.UTF_8)).putExtra("other", 1));

        // Timeout 0 works because broadcast idled the looper, so the string is already recorded.
        String got = NativeHost.take(30, 0);
        assertTrue(got, got.endsWith(";"));
        String fields = decode(got);
        assertTrue(fields, fields.contains("barcode=460123"));
        assertTrue(fields, fields.contains("count=7"));
        assertTrue(fields, fields.contains("raw=bytes"));
        // Three pairs, because the undeclared extra "other" is left out.
        assertEquals(3, fields.split(", ").length);
        receiver.close();
    }

    @Test
    public void receiverErrorsAndClose() throws Exception {
        PBroadcastReceaver receiver = new PBroadcastReceaver(m_activity, 31);
        // A field without a type in parentheses fails with 150, as does call object 0.
        assertFalse(receiver.open("action_name=com.example.SCAN;fields=barcode"));
        assertEquals(150, receiver.lastErrorCode());
        PBroadcastReceaver invalid = new PBroadcastReceaver(m_activity, 0);
        assertFalse(invalid.open(SCAN));
        assertEquals(150, invalid.lastErrorCode());

        assertTrue(receiver.open(SCAN));
        // A second open of an open receiver fails with 200.
        assertFalse(receiver.open(SCAN));
        assertEquals(200, receiver.lastErrorCode());

        broadcast(new Intent("com.example.SCAN").putExtra("count", 1));
        assertNotNull(NativeHost.take(31, 0));
        receiver.close();
        broadcast(new Intent("com.example.SCAN").putExtra("count", 2));
        // After close, a later broadcast no longer reaches the host.
        assertNull(NativeHost.take(31, 0));
    }

    @Test
    public void aPermissionNotGrantedIsAskedFor() throws Exception {
        shadowOf(m_activity.getApplication()).denyPermissions("android.permission.BLUETOOTH_SCAN");
        // The constructor alone asks for the denied permission.
        new PBTServer(m_activity, 40);
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_SCAN"},
                shadowOf(m_activity).getLastRequestedPermission().requestedPermissions);

        // The permission is denied and not granted within 200 ms, so the poll gives up with false.
        assertFalse(PIODevice.actualizePermissions(m_activity, "android.permission.BLUETOOTH_SCAN", 200));
        // Grants from another thread while the poll runs; whether this lands before or after a
        // check, a later check within 5 s sees it.
        new Thread() {
            @Override
            public void run() {
                shadowOf(m_activity.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN");
            }
        }.start();
        assertTrue(PIODevice.actualizePermissions(m_activity, "android.permission.BLUETOOTH_SCAN", 5000));
    }
}
