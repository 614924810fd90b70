// Stand-in for the app's outside servers: starts the account/product backend, the device cloud and the fan cloud on this machine.
package com.lorriro.stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-ins for the app's servers: HTTPS on 443 and 8443, HTTP on 80 and 8080, all on
 * 127.0.0.1 (ports from lorriro.stub.httpsPorts / lorriro.stub.httpPorts). The app's URLs stay
 * as written; the JVM running the app resolves their hosts here through the hosts file and
 * trusts the certificate through the trust store, see {@link StubFiles#jvmProperties()}.
 * <p>
 * {@link #start()} runs them in a child JVM of their own, so the caller's security providers
 * (Robolectric puts Conscrypt first) and class loaders (one per Robolectric sandbox) do not
 * reach them; the child ends with the caller. The other static methods talk to the running
 * servers over their local control paths ({@link Admin}). {@link #main} runs them in-process.
 */
public final class StubServers {
    private static final String READY = "STUB-SERVERS READY";
    private static Process child;
    private static Runnable stopper;

    private StubServers() {
    }

    // ---------------------------------------------------------------- start and stop

    /** Starts the servers unless they already answer; returns when they listen. */
    public static synchronized void start() {
        if (ping()) {
            return;
        }
        StubFiles.ensure();
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(new File(System.getProperty("java.home"), "bin"), "java").getPath());
        cmd.add("-Xmx256m");
        cmd.add("-Djava.awt.headless=true");
        cmd.add("-Dlorriro.stub.dir=" + StubFiles.dir());
        for (String name : System.getProperties().stringPropertyNames()) {
            if ((name.startsWith("lorriro.stub.") && !name.equals("lorriro.stub.dir"))
                    || name.equals("jdk.net.hosts.file") || name.startsWith("javax.net.ssl.")) {
                cmd.add("-D" + name + "=" + System.getProperty(name));
            }
        }
        cmd.add("-cp");
        cmd.add(classPath());
        cmd.add(StubServers.class.getName());
        cmd.add("--child");
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder log = new StringBuilder();
            String line;
            while ((line = out.readLine()) != null && !line.equals(READY)) {
                log.append(line).append('\n');
            }
            if (line == null) {
                p.waitFor(5, TimeUnit.SECONDS);
                throw new IllegalStateException("the stand-in servers did not start:\n" + log);
            }
            Thread pump = new Thread(() -> {
                try {
                    String l;
                    while ((l = out.readLine()) != null) {
                        System.out.println("[stub-servers] " + l);
                    }
                } catch (IOException ignored) {
                    // the child has ended
                }
            }, "stub-servers-output");
            pump.setDaemon(true);
            pump.start();
            child = p;
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy, "stub-servers-end"));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the stand-in servers", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /** Stops the servers (the running ones, whoever started them); their data goes with them. */
    public static synchronized void stop() {
        if (stopper != null) {
            stopHere();
            return;
        }
        if (ping()) {
            try {
                admin("POST", "stop", "{}");
            } catch (RuntimeException ignored) {
                // already going
            }
        }
        if (child != null) {
            try {
                if (!child.waitFor(10, TimeUnit.SECONDS)) {
                    child.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            child = null;
        }
    }

    public static boolean isRunning() {
        return ping();
    }

    private static boolean ping() {
        try {
            return String.valueOf(admin("GET", "ping", null)).contains("lorriro-stub-servers");
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The roots of this code and of Paho, then the caller's class path. */
    private static String classPath() {
        Set<String> parts = new LinkedHashSet<>();
        ClassLoader cl = StubServers.class.getClassLoader();
        for (String res : new String[]{"com/lorriro/stubs/server/StubServers.class", "org/eclipse/paho/client/mqttv3/MqttClient.class"}) {
            URL u = cl == null ? null : cl.getResource(res);
            if (u == null) {
                continue;
            }
            String s = u.toString();
            if (s.startsWith("jar:file:")) {
                parts.add(decode(s.substring("jar:file:".length(), s.indexOf("!/"))));
            } else if (s.startsWith("file:")) {
                parts.add(decode(s.substring("file:".length(), s.length() - res.length())));
            }
        }
        for (String p : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        return String.join(File.pathSeparator, parts);
    }

    private static String decode(String path) {
        return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Runs the servers in this JVM until it ends; with --child, until standard input closes. */
    public static void main(String[] args) throws IOException, InterruptedException {
        startHere();
        if (args.length > 0 && args[0].equals("--child")) {
            System.out.println(READY);
            System.out.flush();
            InputStream in = System.in;
            while (in.read() >= 0) {
                // the parent keeps the pipe open while it runs
            }
            stopHere();
            System.exit(0);
        }
        System.out.println("Stand-in servers listening on 127.0.0.1: https " + System.getProperty("lorriro.stub.httpsPorts", "443,8443")
                + ", http " + System.getProperty("lorriro.stub.httpPorts", "80,8080"));
        System.out.println("JVM properties for the app:");
        StubFiles.jvmProperties().forEach(p -> System.out.println("  " + p));
        Thread.currentThread().join();
    }

    static synchronized void startHere() {
        if (stopper != null) {
            return;
        }
        StubFiles.ensure();
        List<HttpServer> servers = new ArrayList<>();
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-servers");
            t.setDaemon(true);
            return t;
        });
        Http handler = new Http();
        try {
            SSLContext ssl = sslContext();
            for (int port : ports("lorriro.stub.httpsPorts", "443,8443")) {
                HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
                s.setHttpsConfigurator(new HttpsConfigurator(ssl));
                servers.add(s);
            }
            for (int port : ports("lorriro.stub.httpPorts", "80,8080")) {
                servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 64));
            }
        } catch (IOException e) {
            servers.forEach(s -> s.stop(0));
            pool.shutdownNow();
            throw new UncheckedIOException("cannot bind the stand-in servers", e);
        }
        for (HttpServer s : servers) {
            s.createContext("/", handler);
            s.setExecutor(pool);
            s.start();
        }
        stopper = () -> {
            servers.forEach(s -> s.stop(0));
            pool.shutdownNow();
            MqttForwarder.close();
        };
    }

    static synchronized void stopHere() {
        if (stopper != null) {
            stopper.run();
            stopper = null;
        }
    }

    private static int[] ports(String property, String fallback) {
        String[] parts = System.getProperty(property, fallback).split(",");
        int[] out = new int[parts.length];
        for (int k = 0; k < parts.length; k++) {
            out[k] = Integer.parseInt(parts[k].trim());
        }
        return out;
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(StubFiles.keyStore())) {
            KeyStore ks = KeyStore.getInstance(StubFiles.STORE_TYPE);
            ks.load(in, StubFiles.PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, StubFiles.PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load " + StubFiles.keyStore(), e);
        }
    }

    // ---------------------------------------------------------------- control of the running servers

    private static Object admin(String method, String op, String body) {
        try {
            int port = ports("lorriro.stub.httpPorts", "80,8080")[0];
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + Admin.PREFIX + op).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : Http.readAll(in);
            if (code >= 400) {
                throw new IllegalStateException("stand-in servers: " + code + " " + text);
            }
            return Json.parse(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String q(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return (List<Map<String, Object>>) o;
    }

    /** Forgets every user, product, message and setting. */
    public static void reset() {
        admin("POST", "reset", "{}");
    }

    /** Mail and SMS sent so far: kind (mail/sms), to, subject, body, time; device-cloud mail also template and from. */
    public static List<Map<String, Object>> outbox() {
        return list(admin("GET", "outbox", null));
    }

    /** Messages the device cloud handed to the broker: topic, message, time. */
    public static List<Map<String, Object>> cloudPublishes() {
        return list(admin("GET", "publishes", null));
    }

    /** Other records by name: complaints, installations, ratings, solar_enquiries, fan_logs, firmware. */
    public static List<Map<String, Object>> records(String name) {
        return list(admin("GET", "records?name=" + q(name), null));
    }

    /** The backend's products as stored. */
    public static List<Map<String, Object>> products() {
        return list(admin("GET", "products", null));
    }

    /** The payload keys the device cloud gives for this serial number (made on first use). */
    public static String[] deviceKeys(String serialNumber) {
        Map<?, ?> k = (Map<?, ?>) admin("GET", "keys?serial=" + q(serialNumber), null);
        return new String[]{(String) k.get("key1"), (String) k.get("key2")};
    }

    /**
     * Releases firmware. Segment as in the OTA URL (Pump, Stabilizer, EWH, SMARTSOCKET, FAN,
     * DUPS) or FAN_MESH for the mesh fan's cloud (version a single number there).
     */
    public static void publishFirmware(String segment, String modelCode, String version) {
        admin("POST", "firmware", Json.write(Json.obj("segment", segment, "model_code", modelCode, "version", version)));
    }

    /** The app version the backend reports as latest, and the oldest it still allows. */
    public static void setAppVersions(long latestCode, String latestName, long minimumCode) {
        settings(Json.obj("latest_version_code", latestCode, "latest_version_name", latestName, "minimum_version_code", minimumCode));
    }

    /** Whether a login is refused with 501 while the account has a live session elsewhere (default true). */
    public static void setSingleSession(boolean single) {
        settings(Json.obj("single_session", single));
    }

    public static void setMandatoryMobileVerification(boolean mandatory) {
        settings(Json.obj("mandatory_mobile_verification", mandatory));
    }

    public static void setAccessTokenSeconds(long seconds) {
        settings(Json.obj("access_token_seconds", seconds));
    }

    private static void settings(Map<String, Object> values) {
        admin("POST", "settings", Json.write(values));
    }

    /** Makes every access token expire now (refresh tokens stay valid). */
    public static void expireAccessTokens() {
        admin("POST", "expire-tokens", "{}");
    }

    /** The service desk's update of a complaint: its status text and whether a reset is offered. */
    public static void updateComplaint(String srCode, String status, boolean resetAllowed) {
        admin("POST", "complaint", Json.write(Json.obj("sr_code", srCode, "status", status, "reset", String.valueOf(resetAllowed))));
    }

    /** A reading or setting reported by a device (e.g. current_temperature), kept with the product's settings. */
    public static void reportDeviceSetting(String serialNumber, String key, String value) {
        admin("POST", "device-setting", Json.write(Json.obj("serial_number", serialNumber, "key", key, "value", value)));
    }
}
