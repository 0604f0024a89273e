/*
 * Stand-in for the native host (the platform's core, over JNI, not in this repo): Robolectric shadows
 * that play the devices' native methods and PLibLoader, and record what the host got, per call object.
 * Name them all in @Config(shadows = ...), beside the ones of BluetoothRadio.
 */
package com.e1c.piodevice.host;

import android.bluetooth.BluetoothSocket;

import com.e1c.piodevice.PBTServer;
import com.e1c.piodevice.PBluetooth;
import com.e1c.piodevice.PBroadcastReceaver;
import com.e1c.player.PLibLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class NativeHost {

    private static final ConcurrentHashMap<Long, BlockingQueue<Object>> s_received =
            new ConcurrentHashMap<Long, BlockingQueue<Object>>();

    private static BlockingQueue<Object> received(long callObject) {
        return s_received.computeIfAbsent(callObject, key -> new LinkedBlockingQueue<Object>());
    }

    // the next thing the host got for callObject, waiting up to timeoutMs; null when nothing came
    @SuppressWarnings("unchecked")
    public static <T> T take(long callObject, long timeoutMs) throws InterruptedException {
        return (T) received(callObject).poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    @Implements(PBluetooth.class)
    public static class Bluetooth {
        @Implementation
        protected static void PBluetoothDataSend(long callObject, byte[] data) {
            received(callObject).add(data);
        }
    }

    @Implements(PBTServer.class)
    public static class Server {
        @Implementation
        protected static void IncommingConnection(long callObject, BluetoothSocket connectionSocket) {
            received(callObject).add(connectionSocket);
        }
    }

    @Implements(PBroadcastReceaver.class)
    public static class Receiver {
        @Implementation
        protected static void PBroadcastReceaverSendString(long callObject, String data) {
            received(callObject).add(data);
        }
    }

    // the natives above are served here: there is no library to load
    @Implements(PLibLoader.class)
    public static class LibLoader {
        /**
         * Loads nothing, unlike PLibLoader.loadDelayed, which calls System.loadLibrary on its
         * first call.
         */
        @Implementation
        protected static void loadDelayed() {
        }
    }
}
