/*
 * Client side of a Bluetooth RFCOMM link. open parses an address and flags and calls connect,
 * which tries a secure socket, then an insecure one, each closed by a timer after
 * STOP_CONNECTING_TIMEOUT_MS. On success setConnected wraps the socket in a ConnectedThread and
 * sets state 3. If flag bit 1 is set, that thread reads incoming data and forwards each chunk to
 * native code through sendData; when a read fails and no close is under way, the thread reconnects
 * to the same address with the same flags. write sends bytes through the same thread's output
 * stream; the states used are 0 closed, 2 connecting and 3 connected.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.e1c.player.PBase64;
import com.e1c.player.PLibLoader;
import com.e1c.player.PLogger;
import com.e1c.player.PParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class PBluetooth extends PIODevice {

    private static native void PBluetoothDataSend(long V_CallObject, byte[] V_data);

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * The timeout applies to each attempt, so a device that fails both the secure and the insecure
     * try can hold connect for about 20 seconds.
     */
    private static final long STOP_CONNECTING_TIMEOUT_MS = 10000L;
    private ConnectedThread mConnectedThread = null;
    private final BluetoothAdapter mAdapter;

    /**
     * Set only after a successful connect; the reading thread reuses it to reconnect.
     */
    private String mAddress;

    PBluetooth(Activity activity, long callObj) {
        super(activity, callObj);

        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_ADVERTISE", 5000);
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_CONNECT", 5000);
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_CONNECT", 5000);
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_ADMIN", 5000);
        PIODevice.actualizePermissions(activity, "android.permission.BLUETOOTH_SCAN", 5000);

        mAddress = "";
        // The adapter is fetched once; on hardware without Bluetooth it is null, and connect then
        // fails in its catch with state 0.
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        PLogger.write("PBluetooth <init> end");
    }

    /**
     * Builds one "address:<base64>#info:<base64>;" segment per paired device, where info is the
     * UTF-8 text "name\n[address]". For example, two paired devices give two such segments joined
     * end to end. The result is an empty string when nothing is paired or when any step throws,
     * such as with no adapter.
     */
    static public String availibleDevices()
    {
        PLogger.write("PBluetooth::availibleDevices start");
        String res = "";
        try {
            HashSet<BTDeviceInfo> deviceHashTable = new HashSet<BTDeviceInfo>();

            // collect the paired devices
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices= adapter.getBondedDevices();
            for (BluetoothDevice pairedDevice : pairedDevices) {
                String sSpec = pairedDevice.getName() + "\n" + "[" + pairedDevice.getAddress() + "]";
                deviceHashTable.add(new BTDeviceInfo(sSpec, pairedDevice.getAddress()));
            }

            // Segments follow the HashSet's iteration order, not the order in which the adapter
            // returned the paired devices.
            Iterator<BTDeviceInfo> it = deviceHashTable.iterator();
            while (it.hasNext()) {
                BTDeviceInfo btd = it.next();
                String address_base64 = PBase64.encodeToString(btd.mStrAddress.getBytes(Charset.forName("UTF-8")), false);
                String info_base64 = PBase64.encodeToString(btd.mStrFullInfo.getBytes(Charset.forName("UTF-8")), false);
                res += "address:" + address_base64 + "#" + "info:" + info_base64 + ";";
            }
        } catch (Exception e) {
            PLogger.write("BTDeviceSearcher::GetPairedDevices:" + e.getMessage());
        }
        PLogger.write("PBluetooth::availibleDevices: GetDevicesList: " + res);
        PLogger.write("PBluetooth::availibleDevices end");
        return res;
    }

    /**
     * Requests scan and connect permissions first and then returns exactly what availibleDevices
     * builds.
     */
    static public String availibleDevicesEx(Activity activity) {
        PLogger.write("PBluetooth::availibleDevicesEx start");
        PIODevice.actualizePermissionsEx(activity, "android.permission.BLUETOOTH", 1, 5000);
        PIODevice.actualizePermissionsEx(activity, "android.permission.BLUETOOTH_SCAN", 1, 5000);
        PIODevice.actualizePermissionsEx(activity, "android.permission.BLUETOOTH_CONNECT", 3, 5000);

        String res = PBluetooth.availibleDevices();
        PLogger.write("PBluetooth::availibleDevicesEx end");
        return res;
    }


    /**
     * Called by the reading thread for each received chunk. The data reaches native code only
     * while the state is 3, so chunks that arrive during close are dropped.
     */
    public synchronized void sendData(byte[] data) {
        PLogger.write("PBluetooth::sendData start: " + data.length + "; base64: " + PBase64.encodeToString(data, false));
        try {
            if (isOpen() && data != null) {
                PBluetoothDataSend(m_CallObject, data);
            }
        } catch (Exception e) {
            PLogger.write("PBluetooth::sendData: " + e.getMessage());
        }
        PLogger.write("PBluetooth::sendData end");
    }

    /**
     * Needs the ConnectedThread even when reading is off; setConnected always creates one, so only
     * state 3 is needed. Each failure sets error code 1 with its own message and returns false.
     */
    public synchronized  boolean write(byte[] bytes) {
        PLogger.write("PBluetooth::write start: " + PBase64.encodeToString(bytes, false));
        if (mConnectedThread == null) {
            setLastError(1, "No write operation handler");
            return false;
        }
        // 3 - connected
        if (getState() != 3) {
            setLastError(1, "Device not connected. Write failed.");
            return false;
        }
        boolean result =  mConnectedThread.write(bytes);
        if (!result) {
            setLastError(1, "Write operation assidentaly failed");
        }
        PLogger.write("PBluetooth::write end");
        return result;
    }

    /**
     * A call during connecting returns false. A call while connected returns true without checking
     * that the requested address matches the current one.
     */
    public boolean open(String strParams) {
        PLogger.write("PBluetooth::open start:" + strParams);
        if (!isValid()) {
            PLogger.write("PBluetooth::open !isValid()");
            return false;
        }
        // 2 - connecting
        if (getState() == 2)
        {
            PLogger.write("PBluetooth::open we are already connectig");
            return false;
        }
        if (getState() == 3)
        {
            PLogger.write("PBluetooth::open we are already connected");
            return true;
        }
        PParameters parameters = PParameters.fromStringList(strParams);
        String address = parameters.getValue("address").toStringVal();
        // The flags are parsed in base 10 with a default of 0. For example, "flags" set to "1"
        // turns on reading in setConnected, and a missing value gives 0, so nothing is read.
        long flags = parameters.getValue("flags").toLong(10, 0L);

        if (address.length() == 0) {
            // Error code 100 is used only for a missing address; connection failures use code 1.
            setLastError(100, "no address specified");
            return false;
        }

        PLogger.write("PBluetooth::open: device address obtained  " + address);

        return connect(address, flags);
    }

    //---------------------------------------------------------------
    //connecting


    private BluetoothSocket tryConnectSecured(BluetoothDevice bd)
    {
        // Returns a connected socket, or null after closing the failed one. Errors are not thrown
        // to the caller but left in the last error and the log.
        PLogger.write("PPBluetooth::tryConnectSecured: ");
        BluetoothSocket r = null;
        Timer timerStopConnecting = new Timer();
        try {
            r = bd.createRfcommSocketToServiceRecord(MY_UUID);
            // When the timer closes this socket, the blocking connect below throws, so an
            // unreachable device fails after the timeout instead of blocking forever.
            final BluetoothSocket stopSocket = r;
            // run timer for stop connecting
            timerStopConnecting.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Taking the PBluetooth lock keeps the timed close from running at the same
                    // time as the synchronized sendData, write or setConnected.
                    synchronized (PBluetooth.this) {
                        try {
                            stopSocket.close();
                            PLogger.write("tryConnectSecured::StopConnectTimerTask: stop connecting");
                        } catch (Exception e) {
                            PLogger.write("tryConnectSecured::StopConnectTimerTask: " + e.getMessage());
                        }
                    }
                }
            }, STOP_CONNECTING_TIMEOUT_MS);

            mAdapter.cancelDiscovery();
            r.connect();
            // Cancelling right after success keeps the timer from later closing the socket that is
            // now in use.
            timerStopConnecting.cancel();
            PLogger.write("tryConnectSecured::connected");
        } catch (Exception e) {
            // the failed socket is closed now, not by the timer
            timerStopConnecting.cancel();
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception closeError) {
                PLogger.write("PBluetooth::tryConnectSecured::close: " + closeError.getMessage());
            }
            r = null;
            // 2 - still connecting: the insecure attempt follows
            setState(2);
            // The error is recorded even though the insecure attempt may still succeed, so a later
            // successful connect can leave this message as the last error.
            setLastError(1, e.getMessage());
            PLogger.write("PBluetooth::tryConnectSecured::connect: " + e.getMessage());
        }
        PLogger.write("PPBluetooth::tryConnectSecured:end ");
        return r;
    }


    /**
     * Same steps as tryConnectSecured with an insecure socket. On failure it sets the state back
     * to 0 instead of 2, because no further attempt follows.
     */
    private BluetoothSocket tryConnectInsecured(BluetoothDevice bd)
    {
        PLogger.write("PPBluetooth::tryConnectInsecured: ");
        BluetoothSocket r = null;
        Timer timerStopConnecting = new Timer();
        try {
            r = bd.createInsecureRfcommSocketToServiceRecord(MY_UUID);

            final BluetoothSocket stopSocket = r;
            // run timer for stop connecting
            timerStopConnecting.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (PBluetooth.this) {
                        try {
                            stopSocket.close();
                            PLogger.write("tryConnectInsecured::StopConnectTimerTask: stop connecting");
                        } catch (Exception e) {
                            PLogger.write("tryConnectInsecured::StopConnectTimerTask: " + e.getMessage());
                        }
                    }
                }
            }, STOP_CONNECTING_TIMEOUT_MS);

            mAdapter.cancelDiscovery();
            r.connect();
            timerStopConnecting.cancel();
            PLogger.write("tryConnectSecured::connected");
        } catch (Exception e) {
            // the failed socket is closed now, not by the timer
            timerStopConnecting.cancel();
            try {
                if (r != null) {
                    r.close();
                }
            } catch (Exception closeError) {
                PLogger.write("PBluetooth::tryConnectInsecured::close: " + closeError.getMessage());
            }
            r = null;
            setState(0);
            setLastError(1, e.getMessage());
            PLogger.write("PBluetooth::tryConnectInsecured::connect: " + e.getMessage());
        }
        PLogger.write("PPBluetooth::tryConnectInsecured:end ");
        return r;
    }


    /**
     * Blocks until both attempts finish; it is called from open and, on reconnect, from the
     * reading thread. It refuses to run when the state is 2 or 3. The result is read from the
     * state afterwards, and only setConnected sets 3.
     */
    public boolean connect(String address, long flags) {
        PLogger.write("PPBluetooth::connect: " + address + " : " + flags);
        if(isOpen() || getState()==2) return false;
        setState(2);
        boolean result = true;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; the catch
            // then sets state 0 and returns false.
            BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(address);
            BluetoothSocket socket = tryConnectSecured(remoteDevice);
            if(socket == null) socket = tryConnectInsecured(remoteDevice);
            if(socket == null) {
                // close resets the state to 0 and stops any earlier reading thread before the
                // failure is raised.
                close();
                throw new IOException("Not connected");
            }
            setConnected(socket, flags);
            PLogger.write("ConnectThread::run connected");
        } catch (Exception e) {
            setState(0);
            setLastError(1, e.getMessage());
            PLogger.write("PBluetooth::connect: " + e.getMessage());
        }
        if(getState() == 3)
        {
            mAddress = address;
            result = true;
        }
        else result = false;
        PLogger.write("PPBluetooth::connect: end");
        return result;
    }

    //----------------------------

    public synchronized void setConnected(BluetoothSocket socket, long flags) {
        // Cancelling the old thread closes its socket, so its blocked read throws, and only one
        // connection stays active.
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        mConnectedThread = new ConnectedThread(socket);
        // Kept so that a reconnect from the reading thread reuses the same flags.
        m_openFlags = flags;
        setState(3);
        // bit 1 - start reading incoming data
        if((flags & 1) >0)
        {
            // The native library must be loaded before the reading thread first calls
            // PBluetoothDataSend.
            PLibLoader.loadDelayed();
            mConnectedThread.start();
        }
    }


    public void close() {
        PLogger.write("PBluetooth::close begin");
        // Setting state 0 first makes the reading loop exit and its exception handler skip the
        // reconnect.
        setState(0);
        // A local copy is used because mConnectedThread can be replaced by a reconnect while this
        // method waits in join.
        ConnectedThread thread = mConnectedThread;
        if (thread != null) {
                thread.cancel();
                // a reconnect from the reading thread must not wait for itself
                if (thread != Thread.currentThread()) {
                    try {
                        // cancel has closed the socket, so a blocked read throws and the thread
                        // ends; join waits for that, including any reconnect it started.
                        thread.join();
                    }
                    catch (InterruptedException e) {
                    }
                }
                // a reconnect that the reading thread began before this close has set up a new thread: close it too
                if (mConnectedThread != thread) {
                    close();
                }
                mConnectedThread = null;
        }
        PLogger.write("PBluetooth::close end");
    }

    /**
     * Open means state 3; the state is 2 during connect and 0 after a failure or close.
     */
    public boolean isOpen() {
        return isValid() && (getState() == 3);
    }

    /**
     * Owns one connection's socket and streams: it reads them in run when reading is enabled and
     * writes them for PBluetooth.write.
     */
    private class ConnectedThread extends Thread {
        private BluetoothSocket mmSocket = null;
        private InputStream mmInStream = null;
        private OutputStream mmOutStream = null;

        public ConnectedThread(BluetoothSocket socket) {
            PLogger.write("ConnectedThread::init start");
            mmSocket = socket;
            // If getting a stream throws, the streams stay null; run then throws at once into its
            // disconnect handling, and write returns false.
            try {
                if (mmSocket != null) {
                    mmInStream = mmSocket.getInputStream();
                    mmOutStream = mmSocket.getOutputStream();
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::init: streams not created " + e.getMessage());
            }
        }

        public void run() {
            PLogger.write("ConnectedThread::run start");
            try
            {
                if (mmInStream == null) {
                    throw new IllegalStateException();
                }
                byte[] buffer = new byte[4096];
                do {
                    // Checked before every read, so a cancel or close stops the loop after the
                    // current chunk.
                    if(isCancelled() || PBluetooth.this.getState() == 0) return;
                    // read blocks until data arrives and returns -1 at end of stream. Then
                    // copyOfRange throws IllegalArgumentException, which the catch treats as a
                    // disconnect.
                    int readBytes = mmInStream.read(buffer);
                    // Trims the chunk to the bytes actually read; for example, 10 bytes read give
                    // a 10-byte array, not 4096.
                    buffer = Arrays.copyOfRange(buffer, 0, readBytes);
                    PLogger.write("ConnectedThread::run: bluetooth data read, trying to send");
                    PBluetooth.this.sendData(buffer);
                    // A fresh buffer is allocated because the previous array was passed to native
                    // code.
                    buffer = new byte[4096];
                } while (true);
            }
            catch (Exception e) {
                PLogger.write("ConnectedThread::run:exeption: " + e.getMessage() +"; disconnected;");
                // A non-zero state means the link dropped without a close. The state is set to 0
                // because connect refuses to start in state 3. The reconnect then runs on this
                // thread, and on success setConnected cancels this thread and starts a new one.
                cancel();
                if(PBluetooth.this.getState() != 0) {
                    PLogger.write("ConnectedThread::run:exeption: try reconnect");
                    PBluetooth.this.setState(0);
                    PBluetooth.this.connect(mAddress, m_openFlags);
                }
                else PLogger.write("ConnectedThread::run:exeption: it is closing");
            }
        }

        /**
         * Returns true only if the whole array was written without an exception; the write may
         * block until the stream accepts the data.
         */
        public boolean write(byte[] bytes) {
            PLogger.write("ConnectedThread::write start");
            try {
                if (mmOutStream != null) {
                    mmOutStream.write(bytes);
                    PLogger.write("ConnectedThread::write data writen");
                } else {
                    // no stream: the socket gave none or is cancelled, so nothing was sent
                    return false;
                }
            } catch (Exception e) {
                PLogger.write("ConnectedThread::write::" + e.getMessage());
                return false;
            }
            PLogger.write("ConnectedThread::write end");
            return true;
        }

        /**
         * Nulling the fields makes isCancelled true and write return false. If closing the socket
         * throws, the fields are left as they were.
         */
        public void cancel() {
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
                mmInStream = null;
                mmOutStream = null;
                mmSocket = null;
            } catch (Exception e) {
                PLogger.write("ConnectedThread::write:: of connect socket failed " + e.getMessage());
            }
        }

        public boolean isCancelled() {
            return mmSocket == null;
        }
    }

}
