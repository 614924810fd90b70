// Stand-in for the app's outside servers: the mail and SMS the servers would send, recorded instead.
package com.lorriro.stubs.server;

import java.util.Map;

final class Outbox {
    private Outbox() {
    }

    static Map<String, Object> mail(String to, String subject, String body) {
        return add("mail", to, subject, body);
    }

    static Map<String, Object> sms(String to, String text) {
        return add("sms", to, "", text);
    }

    static Map<String, Object> add(String kind, String to, String subject, String body) {
        Map<String, Object> m = Json.obj("kind", kind, "to", to, "subject", subject, "body", body,
                "time", Store.format(Store.now(), "yyyy-MM-dd HH:mm:ss"));
        Store.list("outbox").add(m);
        return m;
    }
}
