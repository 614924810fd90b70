// Stand-in for the app's outside servers: request parsing, replies and routing by path.
package com.lorriro.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One handler serves every port: the hosts all resolve to this machine, so a request is told
 * apart by its path (and, for the REST backend, by the endpoint written after "index.php?").
 */
final class Http implements HttpHandler {

    /** A parsed request. */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        /** For index.php URLs: the text after '?' up to the first '&', without leading slashes. */
        final String endpoint;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        /** The JSON object or form fields of the body. */
        final Map<String, Object> params;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String raw = ex.getRequestURI().getRawQuery();
            String ep = "";
            if (raw != null) {
                // "index.php?//Users/token&refresh_token=…" or "…?//Users/token?refresh_token=…"
                String[] parts = raw.split("[&?]");
                for (int k = 0; k < parts.length; k++) {
                    int eq = parts[k].indexOf('=');
                    if (k == 0 && path.endsWith("index.php") && eq < 0) {
                        ep = percentDecode(parts[k]).replaceAll("^/+", "");
                    } else if (eq > 0) {
                        query.put(percentDecode(parts[k].substring(0, eq)), percentDecode(parts[k].substring(eq + 1)));
                    } else if (!parts[k].isEmpty()) {
                        query.put(percentDecode(parts[k]), "");
                    }
                }
            }
            endpoint = ep;
            body = readAll(ex.getRequestBody());
            params = parseBody(body, ex.getRequestHeaders().getFirst("Content-Type"));
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        /** A body field, else a query parameter, as text ("" when absent). */
        String param(String name) {
            if (params.containsKey(name)) {
                return Store.str(params.get(name));
            }
            String q = query.get(name);
            return q == null ? "" : q;
        }

        boolean has(String name) {
            return params.containsKey(name) || query.containsKey(name);
        }
    }

    /** A reply. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, Object value) {
            return new Res(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String text) {
            return new Res(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Thrown to end a request early with the given reply. */
    static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Res res;

        Halt(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    /** The backend's reply shape: statusCode and statusMessage plus the given fields. */
    static Res ok(String message, Object... kv) {
        Map<String, Object> m = Json.obj("statusCode", 200L, "statusMessage", message);
        m.putAll(Json.obj(kv));
        return Res.json(200, m);
    }

    static Halt fail(int status, String message) {
        return new Halt(Res.json(status, Json.obj("statusCode", (long) status, "statusMessage", message)));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            res = route(req);
        } catch (Halt h) {
            res = h.res;
        } catch (IllegalArgumentException e) {
            res = Res.json(400, Json.obj("statusCode", 400L, "statusMessage", "Bad request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.json(500, Json.obj("statusCode", 500L, "statusMessage", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        // One request a connection: the JDK's HttpsServer can stall a reused TLS connection.
        ex.getResponseHeaders().set("Connection", "close");
        if (res.body.length == 0) {
            ex.sendResponseHeaders(res.status, -1);
        } else {
            ex.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(res.body);
            }
        }
        ex.close();
    }

    private static Res route(Req req) {
        String p = req.path;
        if (p.endsWith("/index.php")) {
            Map<String, Object> root = Store.root();
            synchronized (root) {
                Res r = AccountApi.handle(req);
                return r != null ? r : ProductApi.handle(req);
            }
        }
        if (p.matches("/resourceserver/[^/]+/webapi/smarthome/mqtt/publish/?")) {
            return DeviceCloud.publish(req);
        }
        Map<String, Object> root = Store.root();
        synchronized (root) {
            if (p.startsWith(Admin.PREFIX)) {
                return Admin.handle(req);
            }
            if (p.equals("/authorizationserver/oauth/token")) {
                return DeviceCloud.token(req);
            }
            if (p.matches("/resourceserver/[^/]+/webapi/generatekey/[^/]+/?")) {
                return DeviceCloud.keys(req, percentDecode(p.replaceAll(".*/generatekey/([^/]+)/?$", "$1")));
            }
            if (p.matches("/resourceserver/[^/]+/webapi/smarthome/email/[0-9]+/.*")) {
                String rest = p.replaceAll(".*/smarthome/email/", "");
                int slash = rest.indexOf('/');
                return DeviceCloud.email(req, rest.substring(0, slash), percentDecode(rest.substring(slash + 1)));
            }
            if (p.equals("/track/SmartProjects/Stabilizer/Remotes/list.tx")) {
                return DeviceCloud.remoteList();
            }
            if (p.matches("/NousRest/webapi/gui/production/[^/]+/version[^/]*/?")) {
                return DeviceCloud.firmwareVersions(percentDecode(p.replaceAll(".*/production/([^/]+)/version([^/]*)/?$", "$1")),
                        p.replaceAll(".*/version([^/]*)/?$", "$1"));
            }
            if (p.startsWith("/NousCloud/webapi/nous/v1/") || p.startsWith("/NousRest/webapi/VG801/VG8011/") || p.startsWith("/gprmc/Data")) {
                return DeviceCloud.fanCloud(req);
            }
            if (p.startsWith("/track/SmartProjects/FAN/MESH/") && p.endsWith(".bin")) {
                return DeviceCloud.meshFirmwareImage(p);
            }
            if (p.endsWith("/get-state-list") || p.endsWith("/get-district-list")) {
                return AccountApi.statesOrDistricts(req);
            }
            if (p.matches(".*/assets/images/[^/]+\\.png")) {
                return new Res(200, "image/png", Catalogue.placeholderPng(p));
            }
        }
        return Res.json(404, Json.obj("statusCode", 404L, "statusMessage", "Not found: " + p));
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(String body, String contentType) {
        Map<String, Object> m = new LinkedHashMap<>();
        String t = body.trim();
        if (t.isEmpty()) {
            return m;
        }
        if (t.startsWith("{")) {
            return (Map<String, Object>) Json.parse(t);
        }
        if (t.startsWith("[")) {
            m.put("", Json.parse(t));
            return m;
        }
        if (contentType == null || contentType.contains("form") || t.contains("=")) {
            for (String part : t.split("&")) {
                int eq = part.indexOf('=');
                String k = eq < 0 ? part : part.substring(0, eq);
                String v = eq < 0 ? "" : part.substring(eq + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /**
     * Decodes %xx only. The app writes e-mail addresses into URLs unencoded, so '+' stays a plus.
     */
    static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length()) {
                try {
                    b.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                    k += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                    // a literal percent sign
                }
            }
            byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            b.write(bytes, 0, bytes.length);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    static List<Object> listOf(Object o) {
        if (o instanceof List) {
            return (List<Object>) o;
        }
        if (o instanceof String && ((String) o).trim().startsWith("[")) {
            return (List<Object>) Json.parse((String) o);
        }
        return new java.util.ArrayList<>();
    }
}
