// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch;

import java.net.InetAddress;

/** A plain {@link IEsptouchResult}. */
public class EsptouchResult implements IEsptouchResult {

    private final boolean mSuc;
    private final String mBssid;
    private final InetAddress mInetAddress;
    private final boolean mCancelled;

    public EsptouchResult(boolean suc, String bssid, InetAddress inetAddress, boolean cancelled) {
        mSuc = suc;
        mBssid = bssid;
        mInetAddress = inetAddress;
        mCancelled = cancelled;
    }

    @Override
    public boolean isSuc() {
        return mSuc;
    }

    @Override
    public String getBssid() {
        return mBssid;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public InetAddress getInetAddress() {
        return mInetAddress;
    }

    @Override
    public String toString() {
        return "bssid=" + mBssid + ", address=" + (mInetAddress == null ? null : mInetAddress.getHostAddress())
                + ", suc=" + mSuc + ", cancelled=" + mCancelled;
    }
}
