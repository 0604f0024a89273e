/*
 * Walks each device class through the calls the native host makes and prints what comes back: the
 * paired-device list, a PBluetooth client passing text both ways, a PBTServer accepting a link
 * whose socket a second PBluetooth takes over, and a PBroadcastReceaver getting a broadcast. Every
 * device gets its own call object, and NativeHost.take with that number returns what the device
 * passed to the host. The static helpers play the remote device on a socket and decode the host's
 * strings, and DevicesTest reuses them.
 */
package com.e1c.piodevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.e1c.piodevice.host.BluetoothRadio;
import com.e1c.piodevice.host.NativeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

// Does the native host's part: creates the devices, calls them and prints what reaches the host.
// Robolectric plays Android, its Bluetooth shadows the radio and the remote device, stubs/ the host.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NativeHost.Bluetooth.class, NativeHost.Server.class, NativeHost.Receiver.class,
        NativeHost.LibLoader.class, BluetoothRadio.Device.class, BluetoothRadio.Socket.class})
public class HostExample {

    // Granted before any device is made; DevicesTest's setUp grants the same list.
    static final String[] PERMISSIONS = {"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_ADVERTISE"};

    // "name:<base64>#name:<base64>;..." as "name=text, name=text; ..."
    static String decode(String result) {
        StringBuilder text = new StringBuilder();
        // split drops the empty string after the last ';', so "a:YQ==;" gives one item; a field
        // without a colon has no pair[1] and throws.
        for (String item : result.split(";")) {
            for (String field : item.split("#")) {
                String[] pair = field.split(":", 2);
                text.append(pair[0]).append('=')
                        .append(new String(Base64.getDecoder().decode(pair[1]), StandardCharsets.UTF_8)
                                .replace("\n", " ")).append(", ");
            }
            // Drops the ", " after the item's last field, so "barcode:NDYw#count:Mw==;" becomes
            // "barcode=460, count=3; " and keeps its "; ".
            text.setLength(text.length() - 2);
            text.append("; ");
        }
        return text.toString();
    }

    static String read(InputStream in) throws Exception {
        byte[] buffer = new byte[4096];
        // One read returns what has arrived, up to 4096 bytes, blocking until something does; at
        // end of stream it gives -1 and the String constructor throws.
        return new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8);
    }

    static void send(BluetoothSocket deviceSide, String text) throws Exception {
        // deviceSide is the very socket the client holds: what goes into its shadow's feeder comes
        // out of its input stream as if the remote device had sent it, and the sink below yields
        // what the client wrote.
        OutputStream feeder = ((ShadowBluetoothSocket) Shadow.extract(deviceSide)).getInputStreamFeeder();
        feeder.write(text.getBytes(StandardCharsets.UTF_8));
        feeder.flush();
    }

    static InputStream sink(BluetoothSocket deviceSide) {
        return ((ShadowBluetoothSocket) Shadow.extract(deviceSide)).getOutputStreamSink();
    }

    static BluetoothServerSocket serverSocket(PBTServer server) throws Exception {
        // Reaches PBTServer's private listening socket so the test can play an incoming
        // connection; if m_serverSoc is renamed, this throws NoSuchFieldException.
        Field field = PBTServer.class.getDeclaredField("m_serverSoc");
        field.setAccessible(true);
        return (BluetoothServerSocket) field.get(server);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted first because PBTServer's constructor asks for any permission that is missing,
        // as DevicesTest shows.
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(device).setName("Scanner");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        String devices = PBluetooth.availibleDevicesEx(activity);
        System.out.println("paired devices: " + devices + "\n  decoded: " + decode(devices));

        // Call object 1 is the key NativeHost records this client's data under.
        PBluetooth client = new PBluetooth(activity, 1);
        System.out.println("PBluetooth.open: " + client.open("address=AA:BB:CC:DD:EE:FF;flags=1")
                + ", state " + client.getState());
        // The socket open made for this address, returned as soon as it is queued, within 5 s.
        BluetoothSocket deviceSide = BluetoothRadio.takeSocket("AA:BB:CC:DD:EE:FF", 5000);
        System.out.println("PBluetooth.write: " + client.write("hello device".getBytes(StandardCharsets.UTF_8)));
        System.out.println("  the device read: " + read(sink(deviceSide)));
        send(deviceSide, "hello host");
        // Waits because the client's reading thread, not this one, passes the device's bytes to
        // the host.
        byte[] got = NativeHost.take(1, 5000);
        System.out.println("  the host got through PBluetoothDataSend: " + new String(got, StandardCharsets.UTF_8));
        client.close();
        System.out.println("PBluetooth.close: state " + client.getState());

        PBTServer server = new PBTServer(activity, 2);
        System.out.println("PBTServer.open: " + server.open("") + ", listening " + server.isListening());
        // incoming is what the shadow server socket's accept returns, and the server passes that
        // same object to the host under call object 2.
        BluetoothSocket incoming = shadowOf(serverSocket(server)).deviceConnected(device);
        BluetoothSocket accepted = NativeHost.take(2, 5000);
        System.out.println("  the host got through IncommingConnection: a socket, connected " + accepted.isConnected());
        PBluetooth handed = new PBluetooth(activity, 3);
        handed.setConnected(accepted, 1);
        System.out.println("PBluetooth.setConnected(socket, 1) then write: "
                + handed.write("hello client".getBytes(StandardCharsets.UTF_8)));
        System.out.println("  the device read: " + read(sink(incoming)));
        handed.close();
        server.close();
        System.out.println("PBTServer.close: listening " + server.isListening());

        PBroadcastReceaver receiver = new PBroadcastReceaver(activity, 4);
        System.out.println("PBroadcastReceaver.open: "
                + receiver.open("action_name=com.example.SCAN;action_category_name=;fields=barcode(9),count(5)"));
        activity.sendBroadcast(new Intent("com.example.SCAN").putExtra("barcode", "4601234567890").putExtra("count", 3));
        // sendBroadcast only queues delivery on the main looper; idle runs onReceive there before
        // take.
        shadowOf(Looper.getMainLooper()).idle();
        String broadcast = NativeHost.take(4, 5000);
        System.out.println("  the host got through PBroadcastReceaverSendString: " + broadcast
                + "\n  decoded: " + decode(broadcast));
        receiver.close();
        System.out.println("PBroadcastReceaver.close: opened " + receiver.isOpened());
    }
}
