// Stand-in for the app's outside servers: the device cloud (oauth, device keys, MQTT publish, mail, AC remotes, firmware) and the fan cloud.
package com.lorriro.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.lorriro.stubs.server.Store.str;

/**
 * The device cloud signs users in with their account e-mail and password (oauth password
 * grant) and then takes email and access_token as query parameters. The client credentials of
 * the Basic header are not checked.
 */
final class DeviceCloud {
    private DeviceCloud() {
    }

    private static Http.Halt oauthError(int status, String error, String description) {
        return new Http.Halt(Http.Res.json(status, Json.obj("error", error, "error_description", description)));
    }

    private static long tokenSeconds() {
        return ((Number) Store.setting("cloud_token_seconds", Long.getLong("lorriro.stub.cloudTokenSeconds", 12L * 3600))).longValue();
    }

    static Http.Res token(Http.Req req) {
        if (!"POST".equals(req.method)) {
            throw oauthError(405, "invalid_request", "POST only");
        }
        String grant = req.param("grant_type");
        Map<String, Object> user;
        Map<String, Map<String, Object>> tokens = Store.table("cloud_tokens");
        if ("password".equals(grant)) {
            user = AccountApi.userByEmail(req.param("username"));
            if (user == null || !AccountApi.passwordMatches(user, req.param("password"))) {
                throw oauthError(400, "invalid_grant", "Bad credentials");
            }
        } else if ("refresh_token".equals(grant)) {
            Map<String, Object> old = null;
            for (Map<String, Object> t : tokens.values()) {
                if (req.param("refresh_token").equals(t.get("refresh_token"))) {
                    old = t;
                }
            }
            if (old == null) {
                throw oauthError(400, "invalid_grant", "Invalid refresh token");
            }
            tokens.remove(str(old.get("access_token")));
            user = AccountApi.users().get(str(old.get("user_id")));
        } else {
            throw oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        Map<String, Object> t = Json.obj("access_token", Store.token(36), "refresh_token", Store.token(36),
                "user_id", user.get("user_id"), "expires", Store.now() + tokenSeconds() * 1000);
        tokens.put(str(t.get("access_token")), t);
        return Http.Res.json(200, Json.obj("access_token", t.get("access_token"), "token_type", "bearer",
                "refresh_token", t.get("refresh_token"), "expires_in", tokenSeconds(), "scope", "read write"));
    }

    /** The user of the email and access_token query parameters; 401 otherwise. */
    static Map<String, Object> cloudUser(Http.Req req) {
        Map<String, Object> t = Store.table("cloud_tokens").get(req.query.getOrDefault("access_token", ""));
        if (t == null || ((Number) t.get("expires")).longValue() <= Store.now()) {
            throw oauthError(401, "invalid_token", "Invalid access token");
        }
        Map<String, Object> user = AccountApi.users().get(str(t.get("user_id")));
        if (user == null || !str(user.get("email")).equalsIgnoreCase(req.query.getOrDefault("email", "").trim())) {
            throw oauthError(401, "invalid_token", "The token does not belong to this email");
        }
        return user;
    }

    /**
     * The pair of payload keys of one device, made on first request and kept. The app strips
     * braces and quotes from the reply and splits it at the comma.
     */
    static Http.Res keys(Http.Req req, String serial) {
        cloudUser(req);
        Map<String, Object> k = deviceKeys(serial);
        return Http.Res.text(200, "{\"" + k.get("key1") + "\",\"" + k.get("key2") + "\"}");
    }

    static Map<String, Object> deviceKeys(String serial) {
        return Store.table("device_keys").computeIfAbsent(serial.trim(),
                s -> Json.obj("key1", Store.token(16), "key2", Store.token(16)));
    }

    /** Hands the payload on to the MQTT broker; the lock is not held while publishing. */
    static Http.Res publish(Http.Req req) {
        String topic;
        String message;
        int qos;
        boolean retained;
        synchronized (Store.root()) {
            cloudUser(req);
            topic = req.param("topic").trim();
            message = req.param("message");
            if (topic.isEmpty() || message.isEmpty()) {
                throw oauthError(400, "invalid_request", "topic and message are required");
            }
            try {
                qos = req.param("qos").isEmpty() ? 0 : Integer.parseInt(req.param("qos"));
            } catch (NumberFormatException e) {
                throw oauthError(400, "invalid_request", "qos must be 0, 1 or 2");
            }
            retained = "true".equalsIgnoreCase(req.param("retained"));
            Store.list("cloud_publishes").add(Json.obj("topic", topic, "message", message,
                    "time", Store.format(Store.now(), "yyyy-MM-dd HH:mm:ss")));
        }
        try {
            MqttForwarder.publish(topic, message.getBytes(StandardCharsets.UTF_8), qos, retained);
        } catch (Exception e) {
            return Http.Res.json(503, Json.obj("status", Boolean.FALSE, "message", "Broker unavailable: " + e.getMessage()));
        }
        return Http.Res.json(200, Json.obj("status", Boolean.TRUE, "topic", topic));
    }

    /** Records the mail for the service team; the app reads a plain true or false. */
    static Http.Res email(Http.Req req, String template, String subject) {
        Map<String, Object> user;
        try {
            user = cloudUser(req);
        } catch (Http.Halt h) {
            return new Http.Res(401, "application/json", "false".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> m = Outbox.mail("service-desk", subject, req.body);
        m.put("template", template);
        m.put("from", user.get("email"));
        return new Http.Res(200, "application/json", "true".getBytes(StandardCharsets.UTF_8));
    }

    static Http.Res remoteList() {
        return Http.Res.json(200, Catalogue.acRemotes());
    }

    /**
     * Released firmware of one product segment and major version, the newest per model, as
     * OTAHelper reads it: [{"model_code": …, "version": "[x.y.z]"}].
     */
    static Http.Res firmwareVersions(String segment, String major) {
        Map<String, String> newest = new LinkedHashMap<>();
        for (Map<String, Object> f : Store.list("firmware")) {
            String v = str(f.get("version"));
            if (segment.equalsIgnoreCase(str(f.get("segment"))) && v.startsWith(major)) {
                String model = str(f.get("model_code"));
                if (!newest.containsKey(model) || compare(v, newest.get(model)) > 0) {
                    newest.put(model, v);
                }
            }
        }
        List<Object> out = new ArrayList<>();
        newest.forEach((model, v) -> out.add(Json.obj("model_code", model, "version", "[" + v + "]")));
        return Http.Res.json(200, out);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int d = Integer.compare(k < x.length ? Integer.parseInt(x[k]) : 0, k < y.length ? Integer.parseInt(y[k]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * The mesh fan's cloud: MD5/<mac> gives the device's key, VG8011/<mac>/<version> the path of
     * newer firmware encrypted with that key (or NA), AES/de/<path>/<key> the path in clear, and
     * gprmc/Data takes the fan's usage log.
     */
    static Http.Res fanCloud(Http.Req req) {
        String p = req.path;
        try {
            if (p.startsWith("/NousCloud/webapi/nous/v1/MD5/")) {
                return Http.Res.text(200, HexFormat.of().formatHex(macKey(p.substring(p.lastIndexOf('/') + 1))));
            }
            if (p.startsWith("/NousRest/webapi/VG801/VG8011/")) {
                String[] parts = p.substring("/NousRest/webapi/VG801/VG8011/".length()).split("/");
                if (parts.length < 2) {
                    return Http.Res.text(400, "NA");
                }
                String newest = null;
                for (Map<String, Object> f : Store.list("firmware")) {
                    if ("FAN_MESH".equalsIgnoreCase(str(f.get("segment")))
                            && (newest == null || compare(str(f.get("version")), newest) > 0)) {
                        newest = str(f.get("version"));
                    }
                }
                if (newest == null || compare(newest, parts[1]) <= 0) {
                    return Http.Res.text(200, "NA");
                }
                String path = "http://fan-cloud.example:8080/track/SmartProjects/FAN/MESH/SMART_FAN_MESH_V_" + newest + ".bin";
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(macKey(Http.percentDecode(parts[0])), "AES"));
                return Http.Res.text(200, HexFormat.of().formatHex(c.doFinal(path.getBytes(StandardCharsets.UTF_8))));
            }
            if (p.startsWith("/NousCloud/webapi/nous/v1/AES/de/")) {
                String[] parts = p.substring("/NousCloud/webapi/nous/v1/AES/de/".length()).split("/");
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(parts[1]), "AES"));
                return Http.Res.text(200, new String(c.doFinal(HexFormat.of().parseHex(parts[0])), StandardCharsets.UTF_8));
            }
            if (p.startsWith("/gprmc/Data")) {
                Map<String, Object> log = new LinkedHashMap<>(req.params);
                log.putAll(req.query);
                log.put("received", Store.format(Store.now(), "yyyy-MM-dd HH:mm:ss"));
                Store.list("fan_logs").add(log);
                return Http.Res.text(200, "OK");
            }
        } catch (GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return Http.Res.text(400, "NA");
        }
        return Http.Res.text(404, "NA");
    }

    /**
     * The image of a released mesh fan firmware (…_V_<version>.bin): bytes made from its name, so
     * each release has its own image; 404 for a version not released.
     */
    static Http.Res meshFirmwareImage(String path) {
        for (Map<String, Object> f : Store.list("firmware")) {
            if ("FAN_MESH".equalsIgnoreCase(str(f.get("segment"))) && path.endsWith("_V_" + str(f.get("version")) + ".bin")) {
                byte[] image = new byte[1000];
                byte[] block = path.getBytes(StandardCharsets.UTF_8);
                for (int i = 0; i < image.length; i += block.length) {
                    try {
                        block = MessageDigest.getInstance("SHA-256").digest(block);
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                    System.arraycopy(block, 0, image, i, Math.min(block.length, image.length - i));
                }
                return new Http.Res(200, "application/octet-stream", image);
            }
        }
        return Http.Res.text(404, "NA");
    }

    private static byte[] macKey(String mac) throws GeneralSecurityException {
        return MessageDigest.getInstance("MD5").digest(mac.trim().toUpperCase().getBytes(StandardCharsets.UTF_8));
    }
}
