// Stand-in for the products reached over Wi-Fi sockets: the heater's AP (port 8899), the Iris/plug Wi-Fi module (8001, 3333) and its SmartConfig answer, on 127.0.0.1.
package com.lorriro.stubs.device;

import com.lorriro.stubs.server.StubServers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app writes one request per connection and reads until the device closes it (or stops
 * sending), so each connection gets one answer and is closed.
 * <ul>
 *   <li>8899, the classic heater: ASCII frames "x...z" whose last letter names the command
 *   (CommandProcessor); the heater keeps its 20-character status frame, temperature, energy,
 *   week days, Wi-Fi settings and clock.</li>
 *   <li>8001 (the module's own AP) and 3333 (the address SmartConfig found): plain JSON
 *   {"config":{"mod","sn",...}} and {"wifi":{"ssid","pwd","sn"}}, answered with status "1";
 *   anything else is a Base64 command encrypted with the module's serial's keys, answered the
 *   same way with the device's status (or the value read); a plain command is answered
 *   in plain text.</li>
 *   <li>UDP {@code esptouch.target.port} (default 7001): a SmartConfig credentials datagram
 *   (ssid length, ssid, password length, password, BSSID) is answered with its length, the
 *   module's MAC and 127.0.0.1.</li>
 * </ul>
 * One instance runs per JVM (a later {@link #start} replaces the earlier one).
 */
public final class TcpDevice implements AutoCloseable {

    public static final int HEATER_PORT = 8899;
    public static final int MODULE_PORT = 8001;
    public static final int SMART_CONFIG_PORT = 3333;
    private static final String RUNNING = "com.lorriro.stubs.device.TcpDevice.stop";
    private static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    private static final byte[] MAC = {0x24, 0x0A, (byte) 0xC4, 0x00, 0x00, 0x02};

    private final List<AutoCloseable> sockets = new ArrayList<>();
    private final Function<String, String[]> keys;
    private volatile VgDevice module;
    private final Heater heater = new Heater();

    private TcpDevice(VgDevice module, Function<String, String[]> keys) {
        this.module = module;
        this.keys = keys;
    }

    /** Listens on 127.0.0.1, with the keys the device cloud stand-in gives out. */
    public static TcpDevice start(VgDevice module) throws IOException {
        return start(module, StubServers::deviceKeys);
    }

    /**
     * Listens on 127.0.0.1.
     *
     * @param module the device behind the Wi-Fi module (Iris heater or plug) until a config
     *               packet names another serial
     * @param keys   the device cloud's key pair for a serial number, or null
     */
    public static synchronized TcpDevice start(VgDevice module, Function<String, String[]> keys) throws IOException {
        Object previous = System.getProperties().get(RUNNING);
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        TcpDevice device = new TcpDevice(module, keys);
        try {
            device.listen(HEATER_PORT, device.heater::answer);
            device.listen(MODULE_PORT, device::moduleAnswer);
            device.listen(SMART_CONFIG_PORT, device::moduleAnswer);
            device.smartConfig(Integer.getInteger("esptouch.target.port", 7001));
        } catch (IOException e) {
            device.close();
            throw e;
        }
        System.getProperties().put(RUNNING, (Runnable) device::close);
        return device;
    }

    public VgDevice module() {
        return module;
    }

    /** Test control: the water temperature the heater reads from now on (42.5 at start). */
    public void setWaterTemperature(float celsius) {
        synchronized (heater) {
            heater.temperature = celsius;
        }
    }

    /** The heater's clock frame, as the app last set it ("" before). */
    public String heaterClock() {
        return heater.clock;
    }

    /** The heater's 20-character status frame (schedules, manual temperature, status bits). */
    public String heaterStatus() {
        return heater.status;
    }

    private void listen(int port, Function<String, String> answer) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(LOCAL, port));
        sockets.add(server);
        daemon("tcp-device-" + port, () -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String request = read(socket);
                    String reply = request.isEmpty() ? null : answer.apply(request);
                    if (reply != null) {
                        socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
                        socket.getOutputStream().flush();
                    }
                } catch (IOException | RuntimeException e) {
                    if (!server.isClosed()) {
                        System.err.println("TcpDevice " + port + ": " + e);
                    }
                }
            }
        });
    }

    /** One request: what arrives until the sender pauses. */
    private static String read(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        socket.setSoTimeout(5000);
        byte[] buffer = new byte[1024];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                request.write(buffer, 0, n);
                socket.setSoTimeout(150);
            }
        } catch (SocketTimeoutException endOfRequest) {
            // the app waits for the answer now
        }
        return request.toString(StandardCharsets.ISO_8859_1);
    }

    private static final Pattern FIELD = Pattern.compile("\"(sn|mod|ssid)\"\\s*:\\s*\"([^\"]*)\"");

    private String moduleAnswer(String request) {
        String text = request.trim();
        if (text.startsWith("{")) {
            String section = text.contains("\"wifi\"") ? "wifi" : "config";
            String sn = null;
            String mod = null;
            String ssid = null;
            for (Matcher m = FIELD.matcher(text); m.find(); ) {
                if (m.group(1).equals("sn")) {
                    sn = m.group(2);
                } else if (m.group(1).equals("mod")) {
                    mod = m.group(2);
                } else {
                    ssid = m.group(2);
                }
            }
            VgDevice current = module;
            if (sn != null && !sn.equals(current.serial())) {
                current = new VgDevice(current.family, mod != null ? mod : current.model(), sn, keys);
                module = current;
            }
            if (ssid != null) {
                current.answer("VG136:" + ssid);
            }
            return "{\"" + section + "\":{\"status\":\"1\"}}";
        }
        VgDevice current = module;
        String command = current.decrypt(text);
        if ((command == null || command.isEmpty()) && text.matches("VG\\d{3}:.*|read:VG\\d{3}|start|once_read")) {
            // a plain command (the clock set while configuring) is answered in plain text
            return current.answer(text);
        }
        if (command == null || command.isEmpty()) {
            return null;
        }
        String answer = current.answer(command.trim());
        if (answer == null) {
            return null;
        }
        return current.encrypt(command.trim().startsWith("read:") ? answer : current.status());
    }

    private void smartConfig(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(LOCAL, port));
        sockets.add(socket);
        daemon("smart-config-" + port, () -> {
            byte[] buffer = new byte[256];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    int ssidLength = buffer[0] & 0xFF;
                    if (in.getLength() < ssidLength + 2) {
                        continue;
                    }
                    module.answer("VG136:" + new String(buffer, 1, ssidLength, StandardCharsets.UTF_8));
                    byte[] answer = new byte[11];
                    answer[0] = (byte) in.getLength();
                    System.arraycopy(MAC, 0, answer, 1, 6);
                    System.arraycopy(LOCAL.getAddress(), 0, answer, 7, 4);
                    socket.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        System.err.println("TcpDevice SmartConfig: " + e);
                    }
                }
            }
        });
    }

    private static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        for (AutoCloseable s : sockets) {
            try {
                s.close();
            } catch (Exception ignored) {
                // closing anyway
            }
        }
        System.getProperties().remove(RUNNING);
    }

    /** The classic heater behind 10.10.100.254:8899. Numbers travel as char(value + 35). */
    static final class Heater {
        /**
         * x, schedule 1 ready h:m, schedule 2 ready h:m, schedule 1 end h:m, schedule 2 end h:m,
         * schedule 1 and 2 temperatures, manual temperature, status bits (1 manual, 2 schedule 1,
         * 4 schedule 2, 8 stand-by), 4 unused, 2 command letters, z.
         */
        volatile String status = "x" + c(6) + c(0) + c(18) + c(0) + c(8) + c(0) + c(20) + c(0) + c(55) + c(60)
                + c(45) + c(0) + "######z";
        private String weekDays = "x" + "$$$$$$$" + "$$$$$$$" + "#yyoz";
        private String ssid = "";
        /** The last clock frame set: x, 8 unused, year (2 digits), month, day, week day, hour, minute, 3 unused, u, z. */
        volatile String clock = "";
        private float temperature = 42.5f;
        private final int[] energy = {0, 1, 2, 5, 0, 1, 2, 5, 0, 0, 1, 2};

        private static char c(int value) {
            return (char) (value + 35);
        }

        synchronized String answer(String frame) {
            if (frame.equals("pq") || frame.equals("rs") || !frame.startsWith("x") || !frame.endsWith("z")) {
                return null;
            }
            if (frame.equals("xwwwz")) {
                int whole = (int) temperature;
                int tenth = Math.round((temperature - whole) * 10);
                // no sensor error (index 4), no dry heat or clock reset (5), heating element off (6)
                return "x#" + c(whole) + c(tenth) + "###z";
            }
            if (frame.contains("TT")) {
                return status;
            }
            char letter = frame.charAt(frame.length() - 2);
            switch (letter) {
                case 'y':
                    if (frame.length() == 20) {
                        status = frame.substring(0, 17) + "##z";
                    }
                    return frame;
                case 'w':
                    if (frame.charAt(1) == '$' || frame.charAt(1) == '%') {
                        java.util.Arrays.fill(energy, 0);
                    }
                    StringBuilder e = new StringBuilder("x");
                    for (int v : energy) {
                        e.append(c(v));
                    }
                    return e.append("#####wz").toString();
                case 'o':
                    if (frame.contains("yy")) {
                        weekDays = frame;
                    }
                    return weekDays;
                case 'q':
                    return "x" + c(ssid.length()) + ssid + "qz";
                case 'm':
                    return "x#1.0,1.0         mz";
                case 'p': {
                    int length = frame.charAt(1) - 35;
                    ssid = frame.substring(2, 2 + length);
                    return "xsuccesspz";
                }
                case 'u':
                    clock = frame;
                    return frame;
                default:
                    // AP credentials (v), mode (n), device token (r): acknowledged by echo
                    return frame;
            }
        }
    }
}
