// Stand-in for the app's outside servers: the control side that start scripts and tests use (not part of the servers' API).
package com.lorriro.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lorriro.stubs.server.Store.str;

/**
 * Paths under /__stub/ on the HTTP port, answered only to this machine: what the servers
 * recorded (mail, SMS, published messages, complaints …) and the operators' side (service desk,
 * firmware releases, app versions). {@link StubServers} calls them.
 */
final class Admin {
    static final String PREFIX = "/__stub/";
    private static final String SETTINGS = "single_session,mandatory_mobile_verification,mandatory_app_update_cancelable,"
            + "access_token_seconds,refresh_token_seconds,cloud_token_seconds,latest_version_code,latest_version_name,minimum_version_code";

    private Admin() {
    }

    static Http.Res handle(Http.Req req) {
        if (!req.exchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
            throw Http.fail(403, "local only");
        }
        switch (req.path.substring(PREFIX.length())) {
            case "ping":
                return Http.Res.json(200, Json.obj("server", "lorriro-stub-servers"));
            case "reset":
                Store.clear();
                return done();
            case "outbox":
                return Http.Res.json(200, copy(Store.list("outbox")));
            case "publishes":
                return Http.Res.json(200, copy(Store.list("cloud_publishes")));
            case "records":
                return Http.Res.json(200, copy(Store.list(req.param("name"))));
            case "products":
                return Http.Res.json(200, new ArrayList<Object>(ProductApi.products().values()));
            case "keys": {
                Map<String, Object> k = DeviceCloud.deviceKeys(req.param("serial"));
                return Http.Res.json(200, k);
            }
            case "firmware":
                Store.list("firmware").add(Json.obj("segment", req.param("segment"), "model_code", req.param("model_code"),
                        "version", req.param("version")));
                return done();
            case "settings":
                for (Map.Entry<String, Object> e : req.params.entrySet()) {
                    if (!("," + SETTINGS + ",").contains("," + e.getKey() + ",")) {
                        throw Http.fail(400, "unknown setting " + e.getKey());
                    }
                    Store.set(e.getKey(), e.getValue());
                }
                return done();
            case "expire-tokens":
                for (Map<String, Object> s : Store.table("sessions").values()) {
                    s.put("access_expires", 0L);
                }
                return done();
            case "complaint":
                for (Map<String, Object> c : Store.list("complaints")) {
                    if (c.get("sr_code").equals(req.param("sr_code"))) {
                        c.put("status", req.param("status"));
                        c.put("reset", "true".equalsIgnoreCase(req.param("reset")) ? "TRUE" : "FALSE");
                        return done();
                    }
                }
                throw Http.fail(404, "no complaint " + req.param("sr_code"));
            case "device-setting":
                for (Map<String, Object> p : ProductApi.products().values()) {
                    if (req.param("serial_number").equalsIgnoreCase(str(p.get("serial_number")))) {
                        ProductApi.settings(p).put(req.param("key"), req.param("value"));
                        return done();
                    }
                }
                throw Http.fail(404, "no product " + req.param("serial_number"));
            case "stop":
                Thread t = new Thread(() -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                        // stopping anyway
                    }
                    StubServers.stopHere();
                    System.exit(0);
                }, "stub-servers-stop");
                t.start();
                return done();
            default:
                throw Http.fail(404, "unknown " + req.path);
        }
    }

    private static Http.Res done() {
        return Http.Res.json(200, Json.obj("done", Boolean.TRUE));
    }

    private static List<Object> copy(List<Map<String, Object>> list) {
        List<Object> out = new ArrayList<>();
        list.forEach(m -> out.add(new LinkedHashMap<>(m)));
        return out;
    }
}
