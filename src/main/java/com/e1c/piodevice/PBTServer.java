/*
 * Accepts incoming Bluetooth RFCOMM connections and hands each accepted socket, with m_CallObject,
 * to native code. open runs only in state 0 (closed). It obtains a server socket from the default
 * adapter and starts a background thread that loops on accept and passes each socket through
 * onNewConnection. It then sets state 3 (listening). close closes the server socket and resets the
 * state to 0; the accepting thread also calls it when accept throws. isListening depends only on
 * whether a server socket is held, not on the state.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.util.UUID;

public class PBTServer extends PIODevice {

    /**
     * A client must connect with this same UUID to reach the socket opened in open; PBluetooth
     * connects with the identical value.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothServerSocket m_serverSoc = null;
    private Thread                m_acceptingThread = null;

    /**
     * Permissions are requested through the base class before any open, and the results are not
     * checked here.
     */
    PBTServer(Activity activity, long callObj) {
        super(activity, callObj);
        PLogger.write("PBTServer <init> start");
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_ADVERTISE");
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_CONNECT");
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_CONNECT");
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_ADMIN");
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_SCAN");
        PLogger.write("PBTServer <init> end");
    }

    private void onNewConnection(BluetoothSocket connectionSocket) {
        PLogger.write("TcpServer:onNewConnection:" + connectionSocket.toString());
        // The socket is not stored in this class, so after this call it is handled only on the
        // native side.
        IncommingConnection(m_CallObject, connectionSocket);
    }

    public boolean open(String strParams) {
        PLogger.write("PBTServer:open:start:" + strParams);
        try {
            // 0 - closed
            if (getState() != 0) {
                throw new Exception("Server already running");
            }

            PParameters.fromStringList(strParams);
            // getDefaultAdapter returns null on hardware without Bluetooth; the resulting
            // NullPointerException falls into the outer catch, so open returns false with the
            // state still 0.
            m_serverSoc = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("PBTServer", MY_UUID);
            if (m_serverSoc == null) {
                throw new Exception("Failed to obtain bt server socket.");
            }

            m_acceptingThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // The field can already be null if close ran between thread start and this
                        // check, and then the thread ends at once.
                        if (m_serverSoc == null) {
                            return;
                        }
                        // accept blocks until a client connects. The loop ends only by an
                        // exception, which close causes by closing the server socket; the catch
                        // then calls close again, which finds a null socket and just sets state 0.
                        do {
                            BluetoothSocket socket = m_serverSoc.accept();
                            onNewConnection(socket);
                        }
                        while (true);
                    }
                    catch (Exception e) {
                        close();
                        PLogger.write("PBTServer:close:accepting thread: exception:" + e.toString());
                    }
                }
            };

            // The native library is loaded before the thread starts, so IncommingConnection can be
            // called from the first accepted connection on.
            PLibLoader.loadDelayed();
            m_acceptingThread.start();
            // 3 - listening
            setState(3);
        }
        catch (Exception e) {
            PLogger.write("PBTServer:open: err = " + e.toString());
            return false;
        }
        PLogger.write("PBTServer:open:end:");
        // This is true only while the state is still 3; if the accepting thread already failed and
        // called close, the state is 0 and open reports false.
        return (getState() == 3);
    }

    /**
     * Synchronized so the caller and the accepting thread cannot close the socket at the same
     * time; closing it makes a pending accept throw and ends that thread.
     */
    public synchronized void close() {
        PLogger.write("PBTServer:close:start:");
        try {
            if (m_serverSoc != null) {
                m_serverSoc.close();
                m_serverSoc = null;
            }
            setState(0);
        }
        catch (Exception e) {
            PLogger.write("PBTServer:close: err = " + e.toString());
        }
        PLogger.write("PBTServer:close:end:");
    }

    /**
     * True from a successful listen until close, whether or not the accepting thread is still
     * running.
     */
    public synchronized boolean isListening() {
        return m_serverSoc != null;
    }

    //----------------------------
    // internals
    private static native void IncommingConnection(long callObject, BluetoothSocket connectionSocket);
}
