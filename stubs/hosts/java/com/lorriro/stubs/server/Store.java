// Stand-in for the app's outside servers: the servers' in-memory data, one copy per JVM.
package com.lorriro.stubs.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

/**
 * Records are maps and lists (the shape of the JSON they come from and go to). Callers lock
 * {@link #root()} while they touch them.
 */
final class Store {
    private static final Map<String, Object> ROOT = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String ALNUM_MIXED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Store() {
    }

    static Map<String, Object> root() {
        return ROOT;
    }

    /** A named table of records by key. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> table(String name) {
        return (Map<String, Map<String, Object>>) root().computeIfAbsent("table." + name, k -> new LinkedHashMap<String, Object>());
    }

    /** A named list of records in arrival order. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) root().computeIfAbsent("list." + name, k -> new ArrayList<Map<String, Object>>());
    }

    static long next(String counter, long first) {
        Map<String, Object> r = root();
        Object v = r.get("counter." + counter);
        long n = v == null ? first : ((Number) v).longValue() + 1;
        r.put("counter." + counter, n);
        return n;
    }

    static Object setting(String key, Object fallback) {
        Object v = root().get("setting." + key);
        return v == null ? fallback : v;
    }

    static void set(String key, Object value) {
        root().put("setting." + key, value);
    }

    /** Forgets all records and settings. */
    static void clear() {
        synchronized (ROOT) {
            ROOT.clear();
        }
    }

    static String token(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int k = 0; k < length; k++) {
            b.append(ALNUM_MIXED.charAt(RANDOM.nextInt(ALNUM_MIXED.length())));
        }
        return b.toString();
    }

    static String code(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int k = 0; k < length; k++) {
            b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return b.toString();
    }

    static String digits(int length) {
        StringBuilder b = new StringBuilder(length);
        for (int k = 0; k < length; k++) {
            b.append((char) ('0' + RANDOM.nextInt(10)));
        }
        return b.toString();
    }

    /** Wall-clock milliseconds. */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    static String format(long millis, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(millis));
    }

    static String str(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return String.valueOf(o);
    }
}
