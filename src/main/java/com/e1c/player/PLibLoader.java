/*
 * Loads the native library once; the flag, checked under the class lock, is set before loading, so
 * a load that throws is not retried.
 */
package com.e1c.player;

public class PLibLoader {

    // the native host's library, which implements the devices' native methods
    private static final String LIBRARY_NAME = "piodevice";
    private static boolean m_loaded = false;

    public static synchronized void loadDelayed() {
        if (m_loaded) {
            return;
        }
        m_loaded = true;
        PLogger.write("PLibLoader::loadDelayed: " + LIBRARY_NAME);
        System.loadLibrary(LIBRARY_NAME);
    }
}
