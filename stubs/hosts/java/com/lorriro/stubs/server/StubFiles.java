// Stand-in for the app's outside servers: writes the hosts file, the servers' key store and the app's trust store.
package com.lorriro.stubs.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Files for a JVM that runs the app against the stand-ins:
 * <ul>
 * <li>{@code hosts}: for -Djdk.net.hosts.file, maps every host name the app's code writes to
 * 127.0.0.1 (the toolkit's validity-check host is not among them and stays unresolvable);</li>
 * <li>{@code truststore.p12}: for -Djavax.net.ssl.trustStore, trusts the servers' certificate;</li>
 * <li>{@code server.p12}: the servers' self-signed key and certificate, whose SANs name every host.</li>
 * </ul>
 * The key pair is made with the JDK's keytool when the files are missing, so no key is kept in
 * the repository. Directory: system property lorriro.stub.dir, default target/stub-hosts.
 */
public final class StubFiles {
    public static final String PASSWORD = "changeit";
    public static final String STORE_TYPE = "PKCS12";

    /** Every *.example host that the app's code names in a URL (ports 80, 443, 8080, 8443, 8883). */
    public static final String[] HOSTS = {
            "api.example", "api.heaters.example", "api.portal.example", "app-server.example", "app.example",
            "appliances.example", "apps-portal.example", "appserver.example", "backend.example", "box.example",
            "cloud-box.example", "cloud-service.example", "cloud.example", "device-cloud.example",
            "device-portal.example", "devicecloud.example", "devices.example", "docs.example", "fan-cloud.example",
            "fanbox.example", "heater-api.example", "heater-cloud.example", "heater-service.example", "heater.example",
            "inverter-api.example", "iot-cloud.example", "manuals.example", "mobile-api.example", "mqtt-broker.example",
            "ota.example", "plugcloud.example", "portal.example", "pump-cloud.example", "pumpcloud.example",
            "service.example", "solar.example", "support-portal.example", "trend-hub.example", "vendor.example",
            "www.appservice.example", "www.box.example", "www.brand-site.example", "www.cloud-box.example",
            "www.cloud-service.example", "www.cloud.example", "www.device-cloud.example", "www.devicecloud.example",
            "www.fanbox.example", "www.heaters.example", "www.plugcloud.example", "www.portal.example",
            "www.pumpcloud.example",
    };

    private StubFiles() {
    }

    public static Path dir() {
        return Paths.get(System.getProperty("lorriro.stub.dir", "target/stub-hosts")).toAbsolutePath();
    }

    public static Path hostsFile() {
        return dir().resolve("hosts");
    }

    public static Path keyStore() {
        return dir().resolve("server.p12");
    }

    public static Path trustStore() {
        return dir().resolve("truststore.p12");
    }

    /** The system properties a JVM running the app needs, one "-Dkey=value" each. */
    public static List<String> jvmProperties() {
        return List.of("-Djdk.net.hosts.file=" + hostsFile(),
                "-Djavax.net.ssl.trustStore=" + trustStore(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD,
                "-Djavax.net.ssl.trustStoreType=" + STORE_TYPE);
    }

    /** Writes the hosts file and, when missing or made for other names, the two stores. */
    public static synchronized void ensure() {
        try {
            Files.createDirectories(dir());
            try (FileChannel ch = FileChannel.open(dir().resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = ch.lock()) {
                writeAtomically(hostsFile(), hostsText());
                String sans = subjectAltNames();
                Path marker = dir().resolve("sans.txt");
                boolean fresh = Files.exists(keyStore()) && Files.exists(trustStore()) && Files.exists(marker)
                        && Files.readString(marker).equals(sans);
                if (!fresh) {
                    makeStores(sans);
                    writeAtomically(marker, sans);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String hostsText() {
        StringBuilder b = new StringBuilder("# Host names of the app's outside servers, all served here (StubServers).\n");
        b.append("127.0.0.1 localhost\n::1 localhost ip6-localhost\n");
        try {
            String self = InetAddress.getLocalHost().getHostName();
            if (!self.equals("localhost")) {
                b.append("127.0.0.1 ").append(self).append('\n');
            }
        } catch (IOException ignored) {
            // no name of its own to add
        }
        for (String h : HOSTS) {
            b.append("127.0.0.1 ").append(h).append('\n');
        }
        return b.toString();
    }

    private static String subjectAltNames() {
        StringBuilder b = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
        for (String h : HOSTS) {
            b.append(",dns:").append(h);
        }
        return b.toString();
    }

    private static void makeStores(String sans) throws IOException {
        Path tmp = Files.createTempDirectory(dir(), "keys");
        Path key = tmp.resolve("server.p12");
        Path cert = tmp.resolve("server.crt");
        Path trust = tmp.resolve("truststore.p12");
        keytool("-genkeypair", "-alias", "stub-servers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in servers", "-ext", sans, "-keystore", key.toString(), "-storetype", STORE_TYPE,
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "stub-servers", "-keystore", key.toString(), "-storetype", STORE_TYPE,
                "-storepass", PASSWORD, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub-servers", "-file", cert.toString(),
                "-keystore", trust.toString(), "-storetype", STORE_TYPE, "-storepass", PASSWORD);
        Files.move(key, keyStore(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(trust, trustStore(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(cert, dir().resolve("server.crt"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.deleteIfExists(tmp);
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }

    private static void writeAtomically(Path target, String text) throws IOException {
        Path tmp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        Files.writeString(tmp, text);
        try {
            Files.setPosixFilePermissions(tmp, PosixFilePermissions.fromString("rw-r--r--"));
        } catch (UnsupportedOperationException ignored) {
            // not a POSIX file system
        }
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Writes the files; an argument names the directory (default target/stub-hosts). */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("lorriro.stub.dir", args[0]);
        }
        ensure();
        for (String p : jvmProperties()) {
            System.out.println(p);
        }
    }
}
