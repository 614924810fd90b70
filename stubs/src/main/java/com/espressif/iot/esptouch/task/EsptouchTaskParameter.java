// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch.task;

/**
 * Settings of a SmartConfig run. Where the credentials go is read from system properties, so a
 * run here can point it at the device stand-in on this machine:
 * <ul>
 *   <li>{@code esptouch.target.host}: host the datagrams go to (default 255.255.255.255, the
 *   broadcast address a device on the phone's Wi-Fi hears);</li>
 *   <li>{@code esptouch.target.port}: UDP port the devices listen on (default 7001);</li>
 *   <li>{@code esptouch.listen.port}: local UDP port answers come to (default 18266; 0 picks a
 *   free one, devices answer to the datagram's source).</li>
 * </ul>
 */
public class EsptouchTaskParameter implements IEsptouchTaskParameter {

    public static final String PROPERTY_TARGET_HOST = "esptouch.target.host";
    public static final String PROPERTY_TARGET_PORT = "esptouch.target.port";
    public static final String PROPERTY_LISTEN_PORT = "esptouch.listen.port";

    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private int mWaitUdpTotalMillisecond = 60000;
    private int mExpectTaskResultCount = 1;
    private boolean mBroadcast = true;

    @Override
    public long getTimeoutTotalCodeMillisecond() {
        return mWaitUdpTotalMillisecond;
    }

    @Override
    public long getIntervalDataCodeMillisecond() {
        return 200;
    }

    @Override
    public long getTimeoutDataCodeMillisecond() {
        return getTimeoutTotalCodeMillisecond();
    }

    @Override
    public long getIntervalGuideCodeMillisecond() {
        return getIntervalDataCodeMillisecond();
    }

    @Override
    public long getTimeoutGuideCodeMillisecond() {
        return 0;
    }

    @Override
    public int getTotalRepeatTime() {
        return 1;
    }

    @Override
    public int getWaitUdpTotalMillisecond() {
        return mWaitUdpTotalMillisecond;
    }

    @Override
    public void setWaitUdpTotalMillisecond(int waitUdpTotalMillisecond) {
        mWaitUdpTotalMillisecond = waitUdpTotalMillisecond;
    }

    @Override
    public int getWaitUdpSendingMillisecond() {
        return mWaitUdpTotalMillisecond;
    }

    @Override
    public int getWaitUdpReceivingMillisecond() {
        return mWaitUdpTotalMillisecond;
    }

    @Override
    public int getThresholdSucBroadcastCount() {
        return 1;
    }

    @Override
    public int getExpectTaskResultCount() {
        return mExpectTaskResultCount;
    }

    @Override
    public void setExpectTaskResultCount(int expectTaskResultCount) {
        mExpectTaskResultCount = expectTaskResultCount;
    }

    @Override
    public int getTargetPort() {
        return Integer.getInteger(PROPERTY_TARGET_PORT, 7001);
    }

    @Override
    public int getPortListening() {
        return Integer.getInteger(PROPERTY_LISTEN_PORT, 18266);
    }

    /**
     * The set host, else the broadcast address. (The broadcast flag is kept, but both ways send
     * to that address here.)
     */
    @Override
    public String getTargetHostname() {
        return System.getProperty(PROPERTY_TARGET_HOST, BROADCAST_ADDRESS);
    }

    @Override
    public void setBroadcast(boolean broadcast) {
        mBroadcast = broadcast;
    }

    @Override
    public int getEsptouchResultTotalLen() {
        return getEsptouchResultOneLen() + getEsptouchResultMacLen() + getEsptouchResultIpLen();
    }

    @Override
    public int getEsptouchResultOneLen() {
        return 1;
    }

    @Override
    public int getEsptouchResultMacLen() {
        return 6;
    }

    @Override
    public int getEsptouchResultIpLen() {
        return 4;
    }
}
