// Stand-in for the firmware of one connected product (pump, stabilizer, plug, Iris/Pebble heater, BLDC fan, inverter): its state and the text commands the app sends it.
package com.lorriro.stubs.device;

import com.lorriro.ui.pump.helpers.Crypto;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * One device and its values, keyed by the codes the app reads ("VG094", ...). The same commands
 * reach it over MQTT, BLE and the Wi-Fi module's socket:
 * <ul>
 *   <li>{@code start} / {@code once_read}: the status message {"VG029":{...}}; {@code start}
 *   also makes an MQTT device report every few seconds until {@code stop};</li>
 *   <li>{@code info} (inverter): {"VG076":{...}};</li>
 *   <li>{@code read:VGnnn}: {@code VGnnn:<value>};</li>
 *   <li>{@code VGnnn:<value>}: sets the value (VG004/VG030 schedules are lists keyed by their
 *   first two characters; {@code 0} + key deletes one) and is echoed;</li>
 *   <li>{@code SN:}, {@code MOD:} and other {@code NAME:value} settings: stored and echoed.</li>
 * </ul>
 * The inverter's BLE registers answer the 8-byte frames of {@link #answerFrame(byte[])}.
 * Family names are the ones in the MQTT topics: smartpump, stabilizer, smartplug, smartewh,
 * smartfan, dups (inverter).
 */
public class VgDevice {

    public final String family;
    private volatile String model;
    private volatile String serial;
    private final Function<String, String[]> keys;
    private final Map<String, String> state = new LinkedHashMap<>();
    private final Map<String, String> info = new LinkedHashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private volatile boolean started;

    /**
     * @param keys the device cloud's key pair (key1, key2) for a serial number, or null when it
     *             has none; read on each use, so keys made after the device starts are found
     */
    public VgDevice(String family, String model, String serial, Function<String, String[]> keys) {
        this.family = family;
        this.model = model;
        this.serial = serial;
        this.keys = keys;
        defaults();
    }

    public String serial() {
        return serial;
    }

    public String model() {
        return model;
    }

    public boolean isStarted() {
        return started;
    }

    /** The current value of a code ("VG094"), or of a NAME: setting ("SSID"). */
    public synchronized String value(String code) {
        String v = state.get(code);
        return v != null ? v : settings.get(code);
    }

    /** The answer to one command, as the device writes it back; null for none. */
    public synchronized String answer(String command) {
        String cmd = command.trim();
        if (cmd.equals("start") || cmd.equals("once_read")) {
            started = started || cmd.equals("start");
            return status();
        }
        if (cmd.equals("stop")) {
            started = false;
            return null;
        }
        if (cmd.equals("info")) {
            return json("VG076", info);
        }
        if (cmd.startsWith("read:")) {
            String code = cmd.substring(5).trim();
            return code + ":" + (code.equals("VG008") ? now() : orEmpty(value(code)));
        }
        int colon = cmd.indexOf(':');
        if (colon <= 0) {
            return cmd;
        }
        String name = cmd.substring(0, colon);
        String v = cmd.substring(colon + 1);
        if (!name.matches("VG\\d{3}")) {
            if (name.equals("SN")) {
                serial = v.trim();
            } else if (name.equals("MOD")) {
                model = v.trim();
            }
            settings.put(name, v);
            return cmd;
        }
        if (name.equals("VG004") || name.equals("VG030")) {
            schedule(name, v);
        } else if (name.equals("VG990")) {
            // Firmware update from the given path: reported as done at once.
            return "VG990:1";
        } else if (name.equals("VG991") && v.contains("/")) {
            // AC remote file download: 100 means the whole file is there.
            state.put(name, v);
            return "VG991:100";
        } else if (name.equals("VG991") && v.equals("cust") && orEmpty(state.get(name)).startsWith("cust")) {
            // Back to the custom remote: the keys learned before stay.
            return cmd;
        } else if (name.equals("VG173")) {
            learn(v);
            state.put(name, v);
        } else if (family.equals("dups") && (name.equals("VG050") || name.equals("VG071"))) {
            info.put(name, v);
        } else if (!name.equals("VG008")) {
            state.put(name, v);
        }
        return cmd;
    }

    /** The status message the home screens read. */
    public synchronized String status() {
        state.put("VG003", orEmpty(serial));
        if (!family.equals("dups")) {
            state.put("VG008", now());
        }
        return json("VG029", state);
    }

    /** Whether the app's payloads to and from this device are encrypted (all but the inverter). */
    public boolean encrypted() {
        return !family.equals("dups");
    }

    /** Base64 of the command encrypted with this device's keys, as the app sends it. */
    public String encrypt(String text) {
        String[] k = keys();
        if (k == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(Crypto.encrypt(k[0], k[1], text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text of a Base64 payload encrypted with this device's keys; null when it isn't one. */
    public String decrypt(String payload) {
        String[] k = keys();
        if (k == null) {
            return null;
        }
        try {
            return Crypto.decrypt(k[0], k[1], Base64.getMimeDecoder().decode(payload.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String[] keys() {
        String[] k = serial == null || keys == null ? null : keys.apply(serial);
        return k != null && k.length >= 2 ? k : null;
    }

    /**
     * An inverter frame (0xFF, value low, value high, register low, register high, flag, 0xFF,
     * 0xFF): flag 1 reads the register, flag 0 writes the value. Answered with the same layout
     * carrying the register's value.
     */
    public synchronized byte[] answerFrame(byte[] frame) {
        int value = (frame[1] & 0xFF) | ((frame[2] & 0xFF) << 8);
        int register = (frame[3] & 0xFF) | ((frame[4] & 0xFF) << 8);
        if (frame[5] == 0) {
            registers.put(register, value);
        }
        int v = registers.getOrDefault(register, 0);
        return new byte[]{(byte) 0xFF, (byte) v, (byte) (v >> 8), frame[3], frame[4], 0, (byte) 0xFF, (byte) 0xFF};
    }

    private void schedule(String code, String v) {
        List<String> entries = new ArrayList<>();
        for (String e : orEmpty(state.get(code)).split(",")) {
            if (e.length() >= 2) {
                entries.add(e);
            }
        }
        if (v.length() <= 3) {
            // "0" + the key of the schedule to delete: gone from both lists.
            String key = v.substring(Math.max(0, v.length() - 2));
            for (String list : new String[]{"VG004", "VG030"}) {
                List<String> kept = new ArrayList<>();
                for (String e : orEmpty(state.get(list)).split(",")) {
                    if (e.length() >= 2 && !e.startsWith(key)) {
                        kept.add(e);
                    }
                }
                state.put(list, String.join(",", kept));
            }
            return;
        }
        entries.removeIf(e -> e.startsWith(v.substring(0, 2)));
        entries.add(v);
        entries.sort(null);
        state.put(code, String.join(",", entries));
    }

    /**
     * The AC remote's keys learned from the user's own remote: while VG991 holds a custom remote,
     * "cust:" and the learned keys; L10&lt;key&gt;000 (L0018000 for OFF) learns a key, D… deletes it,
     * "delete" forgets them all.
     */
    private void learn(String v) {
        String list = orEmpty(state.get("VG991"));
        if (!list.startsWith("cust")) {
            return;
        }
        List<String> keys = new ArrayList<>();
        for (String k : list.length() > 5 ? list.substring(5).split(",") : new String[0]) {
            if (!k.isEmpty()) {
                keys.add(k);
            }
        }
        if (v.equals("delete")) {
            keys.clear();
        } else if (v.matches("[LD](10\\d\\d|0018)000")) {
            String key = v.startsWith("0018", 1) ? "OFF" : v.substring(3, 5);
            keys.remove(key);
            if (v.charAt(0) == 'L') {
                keys.add(key);
            }
        }
        state.put("VG991", keys.isEmpty() ? "cust" : "cust:" + String.join(",", keys));
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String json(String root, Map<String, String> values) {
        StringBuilder b = new StringBuilder("{\"").append(root).append("\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : values.entrySet()) {
            b.append(first ? "" : ",").append('"').append(e.getKey()).append("\":\"");
            for (char c : e.getValue().toCharArray()) {
                if (c == '"' || c == '\\') {
                    b.append('\\');
                }
                b.append(c);
            }
            b.append('"');
            first = false;
        }
        return b.append("}}").toString();
    }

    private void put(String... codesAndValues) {
        for (int i = 0; i < codesAndValues.length; i += 2) {
            state.put(codesAndValues[i], codesAndValues[i + 1]);
        }
    }

    /** A device as it leaves the factory: off, no schedules, no alarms. */
    private void defaults() {
        if (family.equals("dups")) {
            put("VG011", "-50", "VG012", "12", "VG014", "230", "VG015", "230", "VG016", "12.6", "VG017", "40",
                    "VG018", "2.5", "VG020", "35", "VG021", "1", "VG022", "0", "VG023", "0", "VG026", "0",
                    "VG033", "0", "VG034", "1", "VG035", "0", "VG036", "0", "VG037", "0", "VG038", "0",
                    "VG043", "1", "VG049", "0", "VG071", "0", "VG072", "0", "VG088", "0", "VG089", "0",
                    "VG094", "1", "VG095", "0", "VG096", "30", "VG097", "120", "VG098", "80", "VG099", "0",
                    "VG100", "0", "VG104", "150", "VG135", "1", "VG141", "0", "VG174", "0", "VG183", "0",
                    "VG184", "0", "VG185", "0", "VG186", "0", "VG213", "0", "VG219", "0");
            info.put("VG010", "12");
            info.put("VG050", "50");
            info.put("VG069", "30,0,45,0,10,0,0");
            info.put("VG070", "2,0,3,0,1,0,0");
            info.put("VG071", "0");
            int[][] regs = {{0x0C1E, 0}, {0x0C16, 1}, {0x0C2C, 30}, {0x0C3C, 80}, {0x0BCC, 150}, {0x0C38, 120},
                    {0x0C74, 1}, {0x0C06, 126}, {0x0C0C, 400}, {0x0C08, 230}, {0x0C10, 25}, {0x0C0E, 35},
                    {0x0BCA, 12}, {0x0C18, 1}, {0x0C20, 1}};
            for (int[] r : regs) {
                registers.put(r[0], r[1]);
            }
            return;
        }
        // Shared by every VG029 product: identity, Wi-Fi, firmware, schedules, alarms, usage.
        put("VG010", "1.0", "VG011", "-50", "VG012", "1.0", "VG027", "1", "VG092", "0", "VG094", "00",
                "VG132", "240AC4000001", "VG136", "HomeWiFi", "VG197", "20240101", "VG004", "", "VG030", "",
                "VG014", "230", "VG045", "0", "VG034", "0", "VG160", "50", "VG192", "999999000000000",
                "VG251", "0,0,0,0,0,0,0", "VG269", "250,2,300,3,200,1", "VG270", "120,2,100,1",
                "VG273", "0" + "20240101000000" + "20240101000000");
        switch (family) {
            case "smartpump":
                put("VG005", "14", "VG039", "100", "VG175", "50", "VG177", "1", "VG194", "0", "VG268", "1000",
                        "VG271", "0", "VG272", "2", "VG274", "5");
                break;
            case "stabilizer":
                put("VG007", "000241000260", "VG015", "230", "VG045", "12.5", "VG256", "0", "VG991", "1/1.tx",
                        "VG261", "00012401011",
                        "VG268", "1000");
                break;
            case "smartplug":
                put("VG005", "180250", "VG191", "0", "VG295", "00000000", "VG300", "0000", "VG301", "16000",
                        "VG302", "0", "VG303", "0");
                break;
            case "smartewh":
                put("VG007", "420450100000", "VG264", "0", "VG277", "A40,B50,C60", "VG278", "0", "VG279", "0",
                        "VG298", "40", "VG269", "1.2,0.8,1.5,2.0,0.6,1.1,0.9");
                break;
            case "smartfan":
                put("VG258", "0", "VG286", "50", "VG290", "00000", "VG291", "3", "VG292", "0", "VG293", "00",
                        "VG295", "00000000");
                break;
            default:
                break;
        }
    }
}
