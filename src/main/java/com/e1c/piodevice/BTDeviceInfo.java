/*
 * Holds a paired device's display text and address; equals and hashCode use the address alone, so
 * a hash set keeps one entry per address even when the texts differ.
 */
package com.e1c.piodevice;

// a paired device: two are the same device when their addresses are equal
class BTDeviceInfo {
    String mStrFullInfo;
    String mStrAddress;

    BTDeviceInfo(String fullInfo, String address) {
        mStrFullInfo = fullInfo;
        mStrAddress = address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BTDeviceInfo && mStrAddress.equals(((BTDeviceInfo) other).mStrAddress);
    }

    @Override
    public int hashCode() {
        return mStrAddress.hashCode();
    }
}
