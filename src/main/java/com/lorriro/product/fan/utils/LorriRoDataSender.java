/*
 * Static helpers that send byte payloads to a mesh group through DataModelApi and request a node's
 * state through LightModelApi. Both gated sendData overloads do nothing unless
 * LorriRo.shouldSendData() returns true. The String overload packs an intensity command as two
 * ASCII letters plus one raw byte, while the three-argument overload skips the gate and lets the
 * caller set the ack flag. concatenate joins six byte arrays into one.
 */
package com.lorriro.product.fan.utils;

import android.util.Log;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.LightModelApi;
import com.lorriro.LorriRo;

import java.lang.reflect.Array;

public class LorriRoDataSender {

    /**
     * Sent only when LorriRo.shouldSendData() allows it. The log line shows the array reference,
     * not its bytes.
     */
    public static void sendData(int groupid, byte[] msg) {
        if (LorriRo.shouldSendData()) {
            Log.e("data", msg.toString());
            DataModelApi.sendData(groupid, msg, false);
        }
    }

    public static void getDeviceState(int networkId) {
        LightModelApi.getState(networkId);
    }

    /**
     * A message containing "VL" but not "VLP" is read as a prefix plus a decimal number: "VL200"
     * becomes 'V', 'L', (byte) 200, which is -56 when signed. The parse is outside the try, so a
     * non-numeric tail throws NumberFormatException to the caller.
     */
    public static void sendData(int groupid, String msg) {
        byte[] validBytes;
        if (LorriRo.shouldSendData()) {
            Log.e("sendData ", groupid + " data " + msg);
            if (msg.contains("VL") && !msg.contains("VLP")) {
                String data = msg.substring(2);
                byte[] realBytes = ("VL").getBytes();
                // Three bytes: the two prefix letters followed by the intensity byte.
                validBytes = new byte[realBytes.length + 1];
                byte intensity = (byte) Integer.parseInt(data);
                for (int j = 0; j < realBytes.length; j++) {
                    validBytes[j] = realBytes[j];
                }
                validBytes[realBytes.length] = intensity;
                Log.e("Data", msg);
                DataModelApi.sendData(groupid, validBytes, false);
            } else {
                // Any other text is sent as getBytes() in the platform default charset; exceptions
                // are printed and not rethrown.
                try {
                    Log.e("Data", msg);
                    DataModelApi.sendData(groupid, msg.getBytes(), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Not gated by shouldSendData, so it sends even when the other overloads would stay silent.
     */
    public static void sendData(int groupid, String msg, boolean ack) {
        try {
            Log.e("Data", msg);
            DataModelApi.sendData(groupid, msg.getBytes(), ack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] concatenate(
            byte[] a,
            byte[] b,
            byte[] c,
            byte[] d,
            byte[] e,
            byte[] f) {

        // Any null argument throws NullPointerException here, before anything is allocated.
        int aLen = a.length;
        int bLen = b.length;
        int cLen = c.length;
        int dLen = d.length;
        int eLen = e.length;
        int fLen = f.length;
        // The result length is the sum of all six lengths. Each part's offset is the sum of the
        // lengths before it: with lengths 2, 1, 0, 3, 1, 1 the parts start at 0, 2, 3, 3, 6 and 7,
        // giving 8 bytes.
        byte[] result = (byte[]) Array.newInstance(a.getClass().getComponentType(), aLen + bLen + cLen + dLen + eLen + fLen);
        System.arraycopy(a, 0, result, 0, aLen);
        System.arraycopy(b, 0, result, aLen, bLen);
        System.arraycopy(c, 0, result, bLen + aLen, cLen);
        System.arraycopy(d, 0, result, aLen + bLen + cLen, dLen);
        System.arraycopy(e, 0, result, aLen + bLen + cLen + dLen, eLen);
        System.arraycopy(f, 0, result, aLen + bLen + cLen + dLen + eLen, fLen);
        return result;
    }
}
