// Stand-in for one fan on the BLE mesh (heard through a MeshFan bridge): its identity, association and the state its commands change.
package com.lorriro.stubs.device;

import com.calterex.mesh.DataModelApi;
import com.calterex.mesh.LightModelApi;
import com.calterex.mesh.PowerModelApi;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A fan as the mesh library documents it (MeshService, SecurityBase, McpSession,
 * AssociationSession and the model APIs). Frames are {@code body | check (4) | TTL}; MASP bodies
 * are checked with SHA-256, MCP bodies are encrypted from byte 5 on (AES of one counter block
 * made of bytes 0-4) and checked with HMAC-SHA256 under the network key. The library keeps these
 * helpers package-private, so the few lines are written out here.
 * <p>
 * Unassociated, the fan advertises its UUID and appearance and answers association (opcode 2 with
 * 3, the key with 5). Associated, it answers MCP packets sent to its device id, to a group it
 * holds or to 0, each answer ending with the request's sequence number. Data blocks carry the
 * fan's text commands ("VF1", "VFL3", "VR"+level,r,g,b …), its state queries ("F0", "F1", "F2",
 * "L0", "L1", "F4": one byte of state; "VN": version text) and "DI" (a stream of device info);
 * after a command it reports the changed state as text ("F01", "F43", "L2"+level …).
 */
public final class MeshNode {

    static final int TTL = 50;
    static final int MIC = 4;
    private static final int GROUP_SLOTS = 4;
    /**
     * The library's cipher covers 16 bytes after the plain header (PacketCipher), so no packet of
     * the fan is longer than 21 bytes: stream segments carry 11 bytes.
     */
    private static final int SEGMENT = 11;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final byte[] APPEARANCE = {0x01, 0x03, 0x00};

    public final UUID uuid;
    public final String shortName;
    private final byte[] uuidBytes;
    private final int uuidHash;
    private final long authorizationCode;
    private final Random random;
    private boolean authorizationRequired;

    private byte[] pendingHash;
    private byte[] pendingNonce;
    private int deviceId;
    private byte[] networkKey;
    private final TreeMap<Integer, int[]> groups = new TreeMap<>();
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    private int power;
    private int level = 255;
    private int red = 255;
    private int green = 255;
    private int blue = 255;
    private boolean attention;
    private int fanOn;
    private int fanMode;
    private int timer;
    private int fanSpeed;
    private int lightOn;
    private int lightMode;
    private int firmwareMajor = 1;
    private int firmwareMinor = 0;

    /**
     * @param seed gives the UUID and authorization code, so a test sees the same short code each run
     */
    MeshNode(String seed, String shortName) {
        byte[] digest = sha256(seed.getBytes(StandardCharsets.UTF_8));
        ByteBuffer buffer = ByteBuffer.wrap(digest);
        uuid = new UUID(buffer.getLong(), buffer.getLong());
        authorizationCode = buffer.getLong();
        random = new Random(buffer.getLong());
        this.shortName = shortName;
        uuidBytes = Arrays.copyOf(digest, 16);
        byte[] hash = sha256(uuidBytes);
        uuidHash = (int) (get(hash, hash.length - 4, 4, false) & 0x7FFFFFFF);
        for (int model : new int[]{PowerModelApi.MODEL_NUMBER, LightModelApi.MODEL_NUMBER, DataModelApi.MODEL_NUMBER}) {
            groups.put(model, new int[GROUP_SLOTS]);
        }
    }

    /**
     * The QR short code: 20 base-32 characters holding the 31-bit UUID hash, the 64-bit
     * authorization code and five zero bits, as MeshService.getDeviceHashFromShortcode and
     * getAuthorizationCode read it.
     */
    public String shortCode() {
        BigInteger value = BigInteger.valueOf(uuidHash).shiftLeft(69)
                .or(new BigInteger(Long.toUnsignedString(authorizationCode)).shiftLeft(5));
        StringBuilder code = new StringBuilder();
        for (int i = 19; i >= 0; i--) {
            code.append(BASE32.charAt(value.shiftRight(5 * i).intValue() & 31));
        }
        return code.toString();
    }

    public int uuidHash() {
        return uuidHash;
    }

    public long authorizationCode() {
        return authorizationCode;
    }

    /**
     * With authorization required the network key is unmasked with the fan's own authorization
     * code; without (the default) with 0, as for a fan associated without its short code.
     */
    public void setAuthorizationRequired(boolean required) {
        authorizationRequired = required;
    }

    public boolean isAssociated() {
        return networkKey != null;
    }

    public int deviceId() {
        return deviceId;
    }

    /** The group ids the model's slots hold (0 = empty). */
    public int[] groupSlots(int model) {
        int[] slots = groups.get(model);
        return slots == null ? new int[0] : slots.clone();
    }

    /** Every group the fan belongs to. */
    public List<Integer> groups() {
        TreeSet<Integer> all = new TreeSet<>();
        for (int[] slots : groups.values()) {
            for (int group : slots) {
                if (group != 0) {
                    all.add(group);
                }
            }
        }
        return new ArrayList<>(all);
    }

    /** Ordinal of PowerModelApi.PowerState. */
    public int power() {
        return power;
    }

    public int level() {
        return level;
    }

    /** The light colour as 0xRRGGBB. */
    public int color() {
        return (red << 16) | (green << 8) | blue;
    }

    public boolean attention() {
        return attention;
    }

    public boolean fanOn() {
        return fanOn != 0;
    }

    /** 0 manual, 1-3 breeze, 4 intelligent. */
    public int fanMode() {
        return fanMode;
    }

    public int fanSpeed() {
        return fanSpeed;
    }

    public int timer() {
        return timer;
    }

    public boolean lightOn() {
        return lightOn != 0;
    }

    /** 0 plain, 1-3 rhythm, 4 fade, 5 flash. */
    public int lightMode() {
        return lightMode;
    }

    public String firmwareVersion() {
        return firmwareMajor + "." + firmwareMinor;
    }

    void firmwareUpdated() {
        firmwareMinor++;
    }

    // ---- adverts

    /** MASP UUID advert (opcode 1) and appearance advert (opcode 7), as frames. */
    List<byte[]> adverts() {
        byte[] uuidAdvert = new byte[18];
        uuidAdvert[0] = 1;
        System.arraycopy(uuidBytes, 0, uuidAdvert, 1, 16);
        byte[] appearance = new byte[18];
        appearance[0] = 7;
        put(uuidHash, appearance, 1, 4);
        System.arraycopy(APPEARANCE, 0, appearance, 5, 3);
        byte[] name = shortName.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, appearance, 8, Math.min(9, name.length));
        List<byte[]> frames = new ArrayList<>();
        frames.add(maspFrame(uuidAdvert));
        frames.add(maspFrame(appearance));
        return frames;
    }

    // ---- receiving

    /** Takes a frame heard on the mesh and returns the frames the fan sends back. */
    List<byte[]> receive(byte[] frame) {
        if (frame.length < MIC + 2) {
            return Collections.emptyList();
        }
        byte[] body = Arrays.copyOf(frame, frame.length - MIC - 1);
        byte[] mic = Arrays.copyOfRange(frame, body.length, body.length + MIC);
        if (networkKey != null && Arrays.equals(mic, Arrays.copyOf(hmac(networkKey, body), MIC))) {
            byte[] packet = cipher(body, networkKey);
            return packet == null || packet.length < 8 ? Collections.<byte[]>emptyList() : mcp(packet);
        }
        if (Arrays.equals(mic, Arrays.copyOf(sha256(body), MIC))) {
            return masp(body);
        }
        return Collections.emptyList();
    }

    private List<byte[]> masp(byte[] body) {
        List<byte[]> out = new ArrayList<>();
        if (body.length < 6 || get(body, 1, 4, true) != uuidHash) {
            return out;
        }
        switch (body[0]) {
            case 2:
                // Association request: [5] virtual id, [6..13] nonce (least significant byte first).
                if (!isAssociated() && body.length >= 15) {
                    pendingHash = Arrays.copyOfRange(body, 1, 5);
                    pendingNonce = Arrays.copyOfRange(body, 6, 14);
                    reverse(pendingNonce);
                    out.add(maspFrame(new byte[]{3, body[1], body[2], body[3], body[4], 0}));
                }
                break;
            case 4:
                // Network key: [5..6] device id, [7..22] key masked with SHA-256(code, nonce, hash).
                if (pendingHash != null && body.length >= 23) {
                    byte[] code = new byte[8];
                    put(authorizationRequired ? authorizationCode : 0, code, 0, 8);
                    byte[] mask = sha256(code, pendingNonce, pendingHash);
                    byte[] key = new byte[16];
                    for (int i = 0; i < key.length; i++) {
                        key[i] = (byte) (body[7 + i] ^ mask[i]);
                    }
                    deviceId = (int) get(body, 5, 2, true);
                    networkKey = key;
                    pendingHash = null;
                    out.add(maspFrame(new byte[]{5, body[1], body[2], body[3], body[4], 0}));
                }
                break;
            case 6:
                attention = body[5] != 0;
                break;
            default:
                break;
        }
        return out;
    }

    private boolean addressed(int destination) {
        return destination == deviceId || destination == 0 || groups().contains(destination);
    }

    private List<byte[]> mcp(byte[] p) {
        List<byte[]> out = new ArrayList<>();
        int source = (int) get(p, 3, 2, true);
        int destination = (int) get(p, 5, 2, true);
        if (!addressed(destination) || source == deviceId) {
            return out;
        }
        byte seq = p[p.length - 1];
        switch (p[7]) {
            case 8:
                if (destination == deviceId) {
                    networkKey = null;
                    deviceId = 0;
                    for (int[] slots : groups.values()) {
                        Arrays.fill(slots, 0);
                    }
                }
                break;
            case 11: {
                byte[] a = answer(source, 12, 18);
                a[8] = p[8];
                switch (p[8]) {
                    case 0:
                        put(uuid.getLeastSignificantBits(), a, 9, 8);
                        break;
                    case 1:
                        put(uuid.getMostSignificantBits(), a, 9, 8);
                        break;
                    case 2:
                        put((1L << PowerModelApi.MODEL_NUMBER) | (1L << LightModelApi.MODEL_NUMBER) | (1L << DataModelApi.MODEL_NUMBER), a, 9, 8);
                        break;
                    case 4:
                        put(0x0A12, a, 9, 2);
                        put(0x0801, a, 11, 2);
                        put(((long) firmwareMajor << 16) | firmwareMinor, a, 13, 4);
                        break;
                    case 5:
                        System.arraycopy(APPEARANCE, 0, a, 9, 3);
                        break;
                    default:
                        break;
                }
                a[17] = seq;
                out.add(mcpFrame(a));
                break;
            }
            case 13: {
                byte[] a = answer(source, 14, 11);
                a[8] = p[8];
                a[9] = (byte) (groups.containsKey(p[8] & 0xFF) ? GROUP_SLOTS : 0);
                a[10] = seq;
                out.add(mcpFrame(a));
                break;
            }
            case 16: {
                int[] slots = groups.get(p[8] & 0xFF);
                int slot = p[9] & 0xFF;
                int group = (int) get(p, 11, 2, true);
                boolean taken = slots != null && slot < slots.length;
                if (taken) {
                    slots[slot] = group;
                }
                byte[] a = answer(source, 17, 14);
                a[8] = p[8];
                a[9] = p[9];
                a[10] = p[10];
                put(taken ? group : 0, a, 11, 2);
                a[13] = seq;
                out.add(mcpFrame(a));
                break;
            }
            case 112:
                byte[] whole = stream.toByteArray();
                stream.reset();
                if (whole.length == get(p, 8, 2, true)) {
                    data(source, whole, out);
                }
                break;
            case 113:
                if (get(p, 8, 2, true) == stream.size()) {
                    stream.write(p, 10, p.length - 10);
                }
                break;
            case 114:
                data(source, Arrays.copyOfRange(p, 8, p.length), out);
                break;
            case 120: {
                byte[] a = answer(source, 121, 13);
                put(firmwareMajor, a, 8, 2);
                put(firmwareMinor, a, 10, 2);
                a[12] = seq;
                out.add(mcpFrame(a));
                break;
            }
            case (byte) 0x84:
                if (p[8] == 0) {
                    attention = p[9] != 0;
                    byte[] a = answer(source, 0x84, 11);
                    a[8] = 1;
                    a[9] = (byte) (attention ? 1 : 0);
                    a[10] = seq;
                    out.add(mcpFrame(a));
                }
                break;
            case (byte) 0x89:
                if (p[8] == 0 || p[8] == 1) {
                    power = p[9] & 0xFF;
                }
                if (p[8] == 1 || p[8] == 4) {
                    byte[] a = answer(source, 0x89, 11);
                    a[8] = 5;
                    a[9] = (byte) power;
                    a[10] = seq;
                    out.add(mcpFrame(a));
                }
                break;
            case (byte) 0x8A:
                if (p[8] == 0 || p[8] == 1) {
                    level = p[9] & 0xFF;
                    red = p[10] & 0xFF;
                    green = p[11] & 0xFF;
                    blue = p[12] & 0xFF;
                }
                if (p[8] == 1 || p[8] == 7) {
                    byte[] a = answer(source, 0x8A, 18);
                    a[8] = 8;
                    a[9] = (byte) power;
                    a[10] = (byte) level;
                    a[11] = (byte) red;
                    a[12] = (byte) green;
                    a[13] = (byte) blue;
                    a[16] = 1;
                    a[17] = seq;
                    out.add(mcpFrame(a));
                }
                break;
            default:
                break;
        }
        return out;
    }

    /** The fan's application data: commands, state queries and the device-info request. */
    private void data(int to, byte[] d, List<byte[]> out) {
        String s = new String(d, StandardCharsets.ISO_8859_1);
        switch (s) {
            case "F0":
                block(to, new byte[]{(byte) fanOn}, out);
                return;
            case "F1":
                block(to, new byte[]{(byte) fanMode}, out);
                return;
            case "F2":
                block(to, new byte[]{(byte) timer}, out);
                return;
            case "F4":
                block(to, new byte[]{(byte) fanSpeed}, out);
                return;
            case "L0":
                block(to, new byte[]{(byte) lightOn}, out);
                return;
            case "L1":
                block(to, new byte[]{(byte) lightMode}, out);
                return;
            case "VN":
                block(to, ("VN" + firmwareMinor).getBytes(StandardCharsets.US_ASCII), out);
                return;
            case "DI":
                byte[] info = ("NAME:" + shortName + ";FW:" + firmwareVersion() + ";UUID:" + uuid).getBytes(StandardCharsets.US_ASCII);
                for (int offset = 0; offset < info.length; offset += SEGMENT) {
                    int length = Math.min(SEGMENT, info.length - offset);
                    byte[] a = answer(to, 113, 10 + length);
                    put(offset, a, 8, 2);
                    System.arraycopy(info, offset, a, 10, length);
                    out.add(mcpFrame(a));
                }
                byte[] flush = answer(to, 112, 10);
                put(info.length, flush, 8, 2);
                out.add(mcpFrame(flush));
                return;
            default:
                break;
        }
        if (s.startsWith("VR") && d.length == 6) {
            level = d[2] & 0xFF;
            red = d[3] & 0xFF;
            green = d[4] & 0xFF;
            blue = d[5] & 0xFF;
            block(to, new byte[]{'L', '2', (byte) level}, out);
        } else if (s.startsWith("VL") && d.length == 3) {
            level = d[2] & 0xFF;
            block(to, new byte[]{'L', '2', (byte) level}, out);
        } else if (s.startsWith("VFL")) {
            fanSpeed = number(s, 3, fanSpeed);
            report(to, "F4", fanSpeed, out);
        } else if (s.startsWith("VF")) {
            fanOn = number(s, 2, fanOn);
            report(to, "F0", fanOn, out);
        } else if (s.startsWith("VPP")) {
            lightOn = number(s, 3, lightOn);
            report(to, "L0", lightOn, out);
        } else if (s.startsWith("VI")) {
            fanMode = number(s, 2, 0) == 1 ? 4 : 0;
            report(to, "F1", fanMode, out);
        } else if (s.startsWith("VB")) {
            fanMode = number(s, 2, fanMode);
            report(to, "F1", fanMode, out);
        } else if (s.equals("VM0")) {
            fanMode = 0;
            report(to, "F1", fanMode, out);
        } else if (s.startsWith("VT")) {
            timer = number(s, 2, timer);
            report(to, "F2", timer, out);
        } else if (s.startsWith("VA")) {
            int mood = number(s, 2, 0);
            lightMode = mood == 2 ? 4 : mood == 1 ? 5 : 0;
            report(to, "L1", lightMode, out);
        } else if (s.startsWith("VYM")) {
            lightMode = number(s, 3, 0);
            report(to, "L1", lightMode, out);
        }
    }

    private static int number(String s, int from, int otherwise) {
        try {
            return Integer.parseInt(s.substring(from).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private void report(int to, String key, int value, List<byte[]> out) {
        block(to, (key + value).getBytes(StandardCharsets.US_ASCII), out);
    }

    private void block(int to, byte[] data, List<byte[]> out) {
        byte[] a = answer(to, 114, 8 + data.length);
        System.arraycopy(data, 0, a, 8, data.length);
        out.add(mcpFrame(a));
    }

    /** An MCP packet from this fan: [0..2] transaction, [3..4] source, [5..6] destination, [7] opcode. */
    private byte[] answer(int to, int opcode, int length) {
        byte[] a = new byte[length];
        put(random.nextInt() & 0xFFFFFF, a, 0, 3);
        put(deviceId, a, 3, 2);
        put(to, a, 5, 2);
        a[7] = (byte) opcode;
        return a;
    }

    // ---- framing

    static byte[] maspFrame(byte[] body) {
        return frame(body, sha256(body));
    }

    private byte[] mcpFrame(byte[] packet) {
        byte[] body = cipher(packet, networkKey);
        return frame(body, hmac(networkKey, body));
    }

    private static byte[] frame(byte[] body, byte[] check) {
        byte[] frame = Arrays.copyOf(body, body.length + MIC + 1);
        System.arraycopy(check, 0, frame, body.length, MIC);
        frame[frame.length - 1] = TTL;
        return frame;
    }

    /** Bytes 5 on XORed with AES(key, txn[0..2] 0 source[3..4] 0…); the same both ways. */
    private static byte[] cipher(byte[] data, byte[] key) {
        if (data.length - 5 > 16) {
            return null;
        }
        byte[] block = new byte[16];
        System.arraycopy(data, 0, block, 0, 3);
        System.arraycopy(data, 3, block, 4, 2);
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] stream = aes.doFinal(block);
            byte[] out = data.clone();
            for (int i = 5; i < out.length; i++) {
                out[i] ^= stream[i - 5];
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Least significant byte first. */
    static void put(long value, byte[] to, int offset, int length) {
        for (int i = 0; i < length; i++) {
            to[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    /** Least significant byte first when littleEndian, else most significant first. */
    static long get(byte[] from, int offset, int length, boolean littleEndian) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (from[littleEndian ? offset + length - 1 - i : offset + i] & 0xFF);
        }
        return value;
    }

    private static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }
}
