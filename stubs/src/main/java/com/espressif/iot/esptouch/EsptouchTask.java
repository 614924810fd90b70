// Stand-in for the EspTouch SmartConfig library (not served here): only the members this app calls.
package com.espressif.iot.esptouch;

import android.content.Context;
import android.util.Log;

import com.espressif.iot.esptouch.task.IEsptouchTaskParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SmartConfig over plain UDP datagrams, for the device stand-in (the radio-level encoding of the
 * real protocol has no use off the air). Every interval the task sends the credentials to
 * {@code getTargetHostname():getTargetPort()} from the listening port, and collects answers until
 * enough devices answered, the wait ends or it is interrupted.
 * <p>
 * Credentials datagram: ssid length (1 byte), ssid, password length (1 byte), password, the
 * router's BSSID (6 bytes).<br>
 * Device answer (to the datagram's source address and port), 11 bytes: the credentials
 * datagram's length &amp; 0xFF, the device's MAC (6 bytes), its IPv4 address (4 bytes). Other
 * datagrams are ignored; a device that answers again is counted once.
 */
public class EsptouchTask implements IEsptouchTask {

    private static final String TAG = "EsptouchTask";

    private final byte[] mApSsid;
    private final byte[] mApBssid;
    private final byte[] mApPassword;
    private final IEsptouchTaskParameter mParameter;
    private volatile boolean mInterrupted;
    private volatile DatagramSocket mSocket;
    private volatile IEsptouchListener mListener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context,
                        IEsptouchTaskParameter parameter) {
        // Null arguments become empty arrays, and a null BSSID becomes six zero bytes, so the task
        // still runs; the library's task instead throws an IllegalArgumentException when the SSID
        // is empty.
        mApSsid = apSsid != null ? apSsid : new byte[0];
        mApBssid = apBssid != null ? apBssid : new byte[6];
        mApPassword = apPassword != null ? apPassword : new byte[0];
        mParameter = parameter;
    }

    @Override
    public void setEsptouchListener(IEsptouchListener listener) {
        mListener = listener;
    }

    @Override
    public void setPackageBroadcast(boolean broadcast) {
        mParameter.setBroadcast(broadcast);
    }

    @Override
    public void interrupt() {
        mInterrupted = true;
        DatagramSocket socket = mSocket;
        if (socket != null) {
            socket.close();
        }
    }

    private boolean isInterrupted() {
        return mInterrupted || Thread.currentThread().isInterrupted();
    }

    @Override
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        mParameter.setExpectTaskResultCount(expectTaskResultCount);
        List<IEsptouchResult> found = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        byte[] request = credentialsDatagram();
        long interval = Math.max(10, mParameter.getIntervalDataCodeMillisecond());
        long deadline = System.currentTimeMillis() + mParameter.getWaitUdpTotalMillisecond();
        try (DatagramSocket socket = new DatagramSocket(null)) {
            mSocket = socket;
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            socket.bind(new InetSocketAddress(mParameter.getPortListening()));
            socket.setSoTimeout((int) interval);
            InetAddress target = InetAddress.getByName(mParameter.getTargetHostname());
            DatagramPacket out = new DatagramPacket(request, request.length, target, mParameter.getTargetPort());
            byte[] buffer = new byte[64];
            long nextSend = 0;
            while (!isInterrupted() && System.currentTimeMillis() < deadline
                    && (expectTaskResultCount <= 0 || found.size() < expectTaskResultCount)) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(out);
                    nextSend = System.currentTimeMillis() + interval;
                }
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(in);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                IEsptouchResult result = parseAnswer(in, request.length);
                if (result != null && seen.add(result.getBssid())) {
                    found.add(result);
                    IEsptouchListener listener = mListener;
                    if (listener != null) {
                        listener.onEsptouchResultAdded(result);
                    }
                }
            }
        } catch (IOException e) {
            if (!isInterrupted()) {
                Log.w(TAG, "SmartConfig stopped: " + e);
            }
        } finally {
            mSocket = null;
        }
        if (found.isEmpty()) {
            return Collections.singletonList(new EsptouchResult(false, null, null, isInterrupted()));
        }
        return found;
    }

    private byte[] credentialsDatagram() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mApSsid.length);
        out.write(mApSsid, 0, mApSsid.length);
        out.write(mApPassword.length);
        out.write(mApPassword, 0, mApPassword.length);
        out.write(mApBssid, 0, Math.min(6, mApBssid.length));
        for (int i = mApBssid.length; i < 6; i++) {
            out.write(0);
        }
        return out.toByteArray();
    }

    private IEsptouchResult parseAnswer(DatagramPacket packet, int requestLength) throws IOException {
        int oneLen = mParameter.getEsptouchResultOneLen();
        int macLen = mParameter.getEsptouchResultMacLen();
        int ipLen = mParameter.getEsptouchResultIpLen();
        byte[] data = packet.getData();
        int offset = packet.getOffset();
        if (packet.getLength() != mParameter.getEsptouchResultTotalLen()
                || (data[offset] & 0xFF) != (requestLength & 0xFF)) {
            return null;
        }
        StringBuilder bssid = new StringBuilder();
        for (int i = 0; i < macLen; i++) {
            bssid.append(String.format(Locale.US, "%02x", data[offset + oneLen + i] & 0xFF));
        }
        byte[] ip = new byte[ipLen];
        System.arraycopy(data, offset + oneLen + macLen, ip, 0, ipLen);
        return new EsptouchResult(true, bssid.toString(), InetAddress.getByAddress(ip), false);
    }
}
