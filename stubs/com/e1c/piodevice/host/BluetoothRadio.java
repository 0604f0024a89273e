/*
 * Stand-in fixes for Robolectric's Bluetooth shadows, which play the radio and the remote device:
 * a device hands out a fresh socket for each connect and remembers it (the remote side of the link),
 * and a socket's close() ends a blocked read, as a real socket's does.
 */
package com.e1c.piodevice.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BluetoothRadio {

    private static final ConcurrentHashMap<String, BlockingQueue<BluetoothSocket>> s_sockets =
            new ConcurrentHashMap<String, BlockingQueue<BluetoothSocket>>();

    private static BlockingQueue<BluetoothSocket> sockets(String address) {
        return s_sockets.computeIfAbsent(address, key -> new LinkedBlockingQueue<BluetoothSocket>());
    }

    // the next socket made to the device at address, waiting up to timeoutMs; null when none was made
    public static BluetoothSocket takeSocket(String address, long timeoutMs) throws InterruptedException {
        return sockets(address).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice m_device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            sockets(m_device.getAddress()).add(socket);
            return socket;
        }
    }

    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void close() throws IOException {
            super.close();
            getInputStreamFeeder().close();
        }
    }
}
