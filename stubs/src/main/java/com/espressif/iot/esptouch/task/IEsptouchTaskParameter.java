// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch.task;

/** Timing, addressing and reply-layout settings of a SmartConfig run. */
public interface IEsptouchTaskParameter {

    /** Longest time one run sends, in ms. */
    long getTimeoutTotalCodeMillisecond();

    /** Pause between two data datagrams, in ms. */
    long getIntervalDataCodeMillisecond();

    long getTimeoutDataCodeMillisecond();

    long getIntervalGuideCodeMillisecond();

    long getTimeoutGuideCodeMillisecond();

    int getTotalRepeatTime();

    /** Longest time to wait for answers, in ms. */
    int getWaitUdpTotalMillisecond();

    int getWaitUdpSendingMillisecond();

    int getWaitUdpReceivingMillisecond();

    int getThresholdSucBroadcastCount();

    int getExpectTaskResultCount();

    void setExpectTaskResultCount(int expectTaskResultCount);

    /** UDP port the devices listen on. */
    int getTargetPort();

    /** Local UDP port answers come to (0: any free port). */
    int getPortListening();

    /** Where the credentials are sent. */
    String getTargetHostname();

    void setBroadcast(boolean broadcast);

    /** Length of a device answer: {@link #getEsptouchResultOneLen()} + MAC + IPv4. */
    int getEsptouchResultTotalLen();

    /** Length of the answer's first field (the check byte). */
    int getEsptouchResultOneLen();

    int getEsptouchResultMacLen();

    int getEsptouchResultIpLen();

    void setWaitUdpTotalMillisecond(int waitUdpTotalMillisecond);
}
