/*
 * Holds what every device shares: the activity and host call object it was made with, plus a state
 * and last error. These are volatile, so a write on one thread is seen by readers on another.
 * Helpers ask for a runtime permission and, if wanted, poll until it is granted.
 */
package com.e1c.piodevice;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.e1c.player.PLogger;

public class PIODevice {

    private static final long PERMISSION_POLL_MS = 100L;

    protected Activity m_Activity;
    protected long     m_CallObject;
    protected long     m_openFlags = 0;

    // 0 - closed, 2 - connecting, 3 - connected or listening
    private volatile int    m_State = 0;
    private volatile int    m_LastErrorCode = 0;
    private volatile String m_LastErrorDescription = "";

    PIODevice(Activity activity, long callObject) {
        m_Activity = activity;
        m_CallObject = callObject;
    }

    public boolean isValid() {
        // A zero call object marks the device invalid, whatever the activity.
        return m_Activity != null && m_CallObject != 0;
    }

    public int getState() {
        return m_State;
    }

    public void setState(int state) {
        m_State = state;
    }

    public void setLastError(int code, String description) {
        PLogger.write("PIODevice::setLastError: " + code + " " + description);
        m_LastErrorCode = code;
        m_LastErrorDescription = description;
    }

    public int lastErrorCode() {
        return m_LastErrorCode;
    }

    public String lastErrorDescription() {
        return m_LastErrorDescription;
    }

    // asks the user for the permission when it is not granted yet, and does not wait
    public static boolean actualizePermissions(Activity activity, String permission) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        PLogger.write("PIODevice::actualizePermissions: requesting " + permission);
        // Request code 0; the answer is not awaited, so this returns false even if the user grants
        // at once.
        activity.requestPermissions(new String[] {permission}, 0);
        return false;
    }

    // asks, then waits up to timeoutMs for the grant
    public static boolean actualizePermissions(Activity activity, String permission, int timeoutMs) {
        if (actualizePermissions(activity, permission)) {
            return true;
        }
        // Polls every 100 ms until the deadline, so a timeoutMs of 200 gives about two checks
        // after the request.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < end) {
                Thread.sleep(PERMISSION_POLL_MS);
                if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        catch (InterruptedException e) {
            // An interrupt ends the wait early with false.
            PLogger.write("PIODevice::actualizePermissions: interrupted");
        }
        return false;
    }

    public static boolean actualizePermissionsEx(Activity activity, String permission, int attempts, int timeoutMs) {
        // Each attempt requests the permission again and waits its full timeout; zero attempts
        // give false without asking.
        for (int i = 0; i < attempts; i++) {
            if (actualizePermissions(activity, permission, timeoutMs)) {
                return true;
            }
        }
        return false;
    }
}
