// Stand-in for the app's outside servers: the account backend (users, tokens, profile, OTP, app version, ratings).
package com.lorriro.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static com.lorriro.stubs.server.Http.fail;
import static com.lorriro.stubs.server.Http.ok;
import static com.lorriro.stubs.server.Store.str;

/**
 * Endpoints of the backend that deal with the user. Replies carry statusCode and statusMessage
 * as the app reads them; a refused call answers with an HTTP error whose JSON body holds the
 * same two keys. 403 is kept for an unknown or expired access token (RequestHelper renews the
 * token on 403).
 */
final class AccountApi {
    static final String PROFILE_FIELDS = "title,name,email,address,contact_phone,state,district,city,landmark,zip,"
            + "alternative_number,preferred_language,country_code,country_name,time_zone_id,time_zone_name";

    private AccountApi() {
    }

    /** Returns null when the endpoint is not an account endpoint. */
    static Http.Res handle(Http.Req req) {
        switch (req.endpoint.toLowerCase()) {
            case "users/login": return login(req);
            case "users/token": return refresh(req);
            case "users/me": return me(req);
            case "users/forgotpassword": return forgotPassword(req);
            case "submitprofilenew": return register(req);
            case "updateprofilenew": return updateProfile(req);
            case "getcountries": return Http.ok("Success", "country_list", Catalogue.countries());
            case "auth/getotp": return getOtp(req);
            case "auth/verifyotp": return verifyOtp(req);
            case "updatemobileverificationcount": return countVerificationPrompt(req);
            case "logout": return logout(req);
            case "registerdevice": return registerDevice(req);
            case "v1/checkversionvalidity": return checkVersion(req);
            case "submitnotificationstatus": return notificationStatus(req);
            case "user/submitrating": return rating(req, "app");
            case "user/grid/submitrating": return rating(req, "solar");
            case "grid/getconfigurationdetails": return solarConfiguration(req);
            case "grid/submitcontact": return solarEnquiry(req);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- users and sessions

    static Map<String, Map<String, Object>> users() {
        return Store.table("users");
    }

    static Map<String, Object> userByEmail(String email) {
        for (Map<String, Object> u : users().values()) {
            if (str(u.get("email")).equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    static Map<String, Object> userByPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return null;
        }
        for (Map<String, Object> u : users().values()) {
            String p = str(u.get("contact_phone")).replaceAll("\\D", "");
            if (!p.isEmpty() && (p.equals(digits) || p.endsWith(digits) || digits.endsWith(p))) {
                return u;
            }
        }
        return null;
    }

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setPassword(Map<String, Object> user, String password) {
        String salt = Store.token(12);
        user.put("password_salt", salt);
        user.put("password_hash", hash(salt, password));
    }

    static boolean passwordMatches(Map<String, Object> user, String password) {
        return hash(str(user.get("password_salt")), password).equals(user.get("password_hash"));
    }

    private static long accessSeconds() {
        return ((Number) Store.setting("access_token_seconds", Long.getLong("lorriro.stub.accessTokenSeconds", 3600L))).longValue();
    }

    private static long refreshSeconds() {
        return ((Number) Store.setting("refresh_token_seconds", Long.getLong("lorriro.stub.refreshTokenSeconds", 30L * 24 * 3600))).longValue();
    }

    static Map<String, Object> newSession(String userId) {
        long now = Store.now();
        Map<String, Object> s = Json.obj(
                "session_id", String.valueOf(Store.next("session", 1)),
                "user_id", userId,
                "access_token", Store.token(40),
                "refresh_token", Store.token(48),
                "access_expires", now + accessSeconds() * 1000,
                "refresh_expires", now + refreshSeconds() * 1000);
        Store.table("sessions").put(str(s.get("session_id")), s);
        return s;
    }

    private static Map<String, Object> sessionBy(String key, String token) {
        if (token.isEmpty()) {
            return null;
        }
        for (Map<String, Object> s : Store.table("sessions").values()) {
            if (token.equals(s.get(key))) {
                return s;
            }
        }
        return null;
    }

    /** A session whose refresh token still lives (the user has not logged out). */
    private static boolean hasLiveSession(String userId) {
        long now = Store.now();
        for (Map<String, Object> s : Store.table("sessions").values()) {
            if (userId.equals(s.get("user_id")) && ((Number) s.get("refresh_expires")).longValue() > now) {
                return true;
            }
        }
        return false;
    }

    /** The user behind the Access-Token header; 403 when it is unknown or expired. */
    static Map<String, Object> user(Http.Req req) {
        Map<String, Object> s = sessionBy("access_token", req.header("Access-Token"));
        if (s == null || ((Number) s.get("access_expires")).longValue() <= Store.now()) {
            throw fail(403, "Access token is invalid or has expired");
        }
        Map<String, Object> u = users().get(str(s.get("user_id")));
        if (u == null) {
            throw fail(403, "Access token is invalid or has expired");
        }
        return u;
    }

    /** Null when no Access-Token is sent (endpoints open to guests), else as {@link #user}. */
    static Map<String, Object> optionalUser(Http.Req req) {
        return req.header("Access-Token").isEmpty() ? null : user(req);
    }

    private static Http.Res login(Http.Req req) {
        String email = req.param("email").trim();
        String password = req.param("password");
        if (email.isEmpty() || password.isEmpty()) {
            throw fail(400, "Please enter your email and password");
        }
        Map<String, Object> u = userByEmail(email);
        if (u == null || !passwordMatches(u, password)) {
            throw fail(401, "Invalid email or password");
        }
        String userId = str(u.get("user_id"));
        boolean singleSession = Boolean.TRUE.equals(Store.setting("single_session", Boolean.TRUE));
        if (singleSession && hasLiveSession(userId)) {
            if (!"1".equals(req.param("force_login"))) {
                throw fail(501, "This account is logged in on another device");
            }
            Store.table("sessions").values().removeIf(s -> userId.equals(s.get("user_id")));
        }
        Map<String, Object> s = newSession(userId);
        return ok("Login successful", "user_id", userId, "access_token", s.get("access_token"),
                "refresh_token", s.get("refresh_token"));
    }

    private static Http.Res refresh(Http.Req req) {
        String token = req.header("refresh_token");
        if (token.isEmpty()) {
            token = req.header("Refresh-Token");
        }
        if (token.isEmpty()) {
            token = req.param("refresh_token");
        }
        Map<String, Object> s = sessionBy("refresh_token", token);
        if (s == null || ((Number) s.get("refresh_expires")).longValue() <= Store.now()) {
            throw fail(403, "Session expired. Please log in again");
        }
        s.put("access_token", Store.token(40));
        s.put("refresh_token", Store.token(48));
        s.put("access_expires", Store.now() + accessSeconds() * 1000);
        return ok("Success", "access_token", s.get("access_token"), "refresh_token", s.get("refresh_token"));
    }

    static Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> p = Json.obj("user_id", u.get("user_id"));
        for (String f : PROFILE_FIELDS.split(",")) {
            p.put(f, str(u.get(f)));
        }
        p.put("language", str(u.get("language")));
        p.put("mobile_verified", str(u.get("mobile_verified")));
        p.put("last_updated_date", str(u.get("last_updated_date")));
        p.put("notification_status", u.get("notification_status"));
        p.put("vibration_status", u.get("vibration_status"));
        p.put("voice_alarm_status", u.get("voice_alarm_status"));
        return p;
    }

    private static Http.Res me(Http.Req req) {
        return ok("Success", "userDetails", profile(user(req)));
    }

    private static Http.Res register(Http.Req req) {
        String email = req.param("email").trim();
        String password = req.param("password");
        if (req.param("name").trim().isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw fail(400, "Name, email and password are required");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw fail(400, "Please enter a valid email address");
        }
        if (userByEmail(email) != null) {
            throw fail(409, "This email is already registered. Please log in");
        }
        String userId = String.valueOf(Store.next("user", 1001));
        Map<String, Object> u = Json.obj("user_id", userId);
        for (String f : PROFILE_FIELDS.split(",")) {
            u.put(f, str(req.params.get(f)).trim());
        }
        if (str(u.get("preferred_language")).isEmpty()) {
            u.put("preferred_language", "English");
        }
        u.put("email", email);
        u.put("language", "English");
        u.put("mobile_verified", "N");
        u.put("notification_status", 1L);
        u.put("vibration_status", 1L);
        u.put("voice_alarm_status", 1L);
        u.put("last_updated_date", String.valueOf(Store.now()));
        setPassword(u, password);
        users().put(userId, u);
        Map<String, Object> s = newSession(userId);
        return ok("Registration successful", "userDetails", Json.obj("user_id", userId,
                "access_token", s.get("access_token"), "refresh_token", s.get("refresh_token")));
    }

    private static Http.Res forgotPassword(Http.Req req) {
        String email = req.param("email").trim();
        if (email.isEmpty()) {
            throw fail(400, "Please enter your email");
        }
        Map<String, Object> u = userByEmail(email);
        if (u == null) {
            throw fail(404, "This email is not registered");
        }
        String temporary = Store.token(10);
        setPassword(u, temporary);
        Outbox.mail(str(u.get("email")), "Your new password",
                "Your password has been reset. Log in with this password and change it from your profile: " + temporary);
        return ok("A new password has been sent to " + u.get("email"));
    }

    private static Http.Res updateProfile(Http.Req req) {
        Map<String, Object> u = user(req);
        String email = req.param("email").trim();
        if (!email.isEmpty() && !email.equalsIgnoreCase(str(u.get("email")))) {
            Map<String, Object> other = userByEmail(email);
            if (other != null) {
                throw fail(409, "This email is already registered with another account");
            }
        }
        if (req.has("name") && req.param("name").trim().isEmpty()) {
            throw fail(400, "Name is required");
        }
        String verifiedPhone = str(u.get("verified_phone"));
        for (String f : PROFILE_FIELDS.split(",")) {
            if (req.params.containsKey(f)) {
                u.put(f, req.param(f).trim());
            }
        }
        boolean verified = "Y".equals(u.get("mobile_verified")) && !verifiedPhone.isEmpty()
                && verifiedPhone.equals(str(u.get("contact_phone")));
        u.put("mobile_verified", verified ? "Y" : "N");
        u.put("last_updated_date", String.valueOf(Store.now()));
        return ok("Profile updated successfully");
    }

    // ---------------------------------------------------------------- mobile verification

    private static Http.Res getOtp(Http.Req req) {
        Map<String, Object> u = user(req);
        String mobile = req.param("mobile").trim();
        if (!mobile.matches("[1-9][0-9]{9}")) {
            throw fail(400, "Please enter a valid 10 digit mobile number");
        }
        String otp = Store.digits(4);
        Store.table("otps").put(str(u.get("user_id")), Json.obj("mobile", mobile, "otp", otp,
                "expires", Store.now() + 10 * 60 * 1000L));
        Outbox.sms(mobile, "Your verification code is " + otp + ". It is valid for 10 minutes.");
        return ok("OTP sent to " + mobile);
    }

    private static Http.Res verifyOtp(Http.Req req) {
        Map<String, Object> u = user(req);
        Map<String, Object> pending = Store.table("otps").get(str(u.get("user_id")));
        String mobile = req.param("mobile").trim();
        if (pending == null || !mobile.equals(pending.get("mobile"))) {
            throw fail(400, "Please request an OTP for this number first");
        }
        if (((Number) pending.get("expires")).longValue() < Store.now()) {
            throw fail(400, "The OTP has expired. Please request a new one");
        }
        if (!pending.get("otp").equals(req.param("otp").trim())) {
            throw fail(400, "Invalid OTP");
        }
        Store.table("otps").remove(str(u.get("user_id")));
        u.put("contact_phone", mobile);
        u.put("verified_phone", mobile);
        u.put("mobile_verified", "Y");
        u.put("last_updated_date", String.valueOf(Store.now()));
        long latest = ((Number) Store.setting("latest_version_code", 776L)).longValue();
        Object reported = u.get("app_version_code");
        boolean older = reported instanceof Number && ((Number) reported).longValue() < latest;
        return ok("Mobile number verified successfully", "new_version_privilege", older ? "Y" : "N");
    }

    private static Http.Res countVerificationPrompt(Http.Req req) {
        Map<String, Object> u = user(req);
        Object n = u.get("verification_prompts");
        u.put("verification_prompts", (n == null ? 0L : ((Number) n).longValue()) + 1);
        return ok("Success", "count", u.get("verification_prompts"));
    }

    // ---------------------------------------------------------------- session, device, app

    private static Http.Res logout(Http.Req req) {
        user(req);
        String token = req.header("Access-Token");
        Store.table("sessions").values().removeIf(s -> token.equals(s.get("access_token")));
        return ok("Logged out successfully");
    }

    private static Http.Res registerDevice(Http.Req req) {
        Map<String, Object> u = user(req);
        String token = req.param("device_token");
        if (token.isEmpty()) {
            throw fail(400, "device_token is required");
        }
        List<Object> tokens = Http.listOf(u.get("push_tokens"));
        if (!(u.get("push_tokens") instanceof List)) {
            tokens = new ArrayList<>();
            u.put("push_tokens", tokens);
        }
        tokens.removeIf(t -> token.equals(((Map<?, ?>) t).get("device_token")));
        tokens.add(Json.obj("device_token", token, "device_type", req.param("device_type")));
        return ok("Device registered");
    }

    private static Http.Res checkVersion(Http.Req req) {
        Map<String, Object> u = user(req);
        long code;
        try {
            code = Long.parseLong(req.param("new_version_code").trim());
        } catch (NumberFormatException e) {
            throw fail(400, "new_version_code must be a number");
        }
        u.put("app_version_code", code);
        long latest = ((Number) Store.setting("latest_version_code", 776L)).longValue();
        long minimum = ((Number) Store.setting("minimum_version_code", 0L)).longValue();
        String latestName = str(Store.setting("latest_version_name", "1.7.7"));
        boolean force = code < minimum;
        boolean recommended = code < latest;
        String message = force ? "This version is no longer supported. Please update to version " + latestName
                : recommended ? "Version " + latestName + " is available with improvements" : "You are using the latest version";
        return ok(message, "force_update_status", force ? "1" : "0", "recommended_update_status", recommended ? "1" : "0");
    }

    private static Http.Res notificationStatus(Http.Req req) {
        Map<String, Object> u = user(req);
        if (req.has("status")) {
            u.put("notification_status", flag(req.param("status")));
        }
        if (req.has("vibration_status")) {
            u.put("vibration_status", flag(req.param("vibration_status")));
        }
        if (req.has("voice_alarm_status")) {
            u.put("voice_alarm_status", flag(req.param("voice_alarm_status")));
        }
        if (!req.param("language").isEmpty()) {
            u.put("language", req.param("language"));
        }
        return ok("Settings saved", "language", str(u.get("language")),
                "notification_status", u.get("notification_status"),
                "vibration_status", u.get("vibration_status"),
                "voice_alarm_status", u.get("voice_alarm_status"));
    }

    private static long flag(String v) {
        return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim()) ? 1L : 0L;
    }

    private static Http.Res rating(Http.Req req, String kind) {
        Map<String, Object> u = user(req);
        String rating = req.param("rating");
        if (!rating.isEmpty() && !rating.matches("[0-5](\\.0)?")) {
            throw fail(400, "Rating must be between 0 and 5");
        }
        Store.list("ratings").add(Json.obj("kind", kind, "user_id", u.get("user_id"), "status", req.param("status"),
                "rating", rating, "comment", req.param("comment"), "model", req.param("model"),
                "created", Store.format(Store.now(), "yyyy-MM-dd HH:mm:ss")));
        return ok("Success");
    }

    // ---------------------------------------------------------------- solar calculator

    private static Http.Res solarConfiguration(Http.Req req) {
        Map<String, Object> u = optionalUser(req);
        boolean rated = false;
        if (u != null) {
            for (Map<String, Object> r : Store.list("ratings")) {
                rated |= "solar".equals(r.get("kind")) && u.get("user_id").equals(r.get("user_id"));
            }
        }
        return ok("Success", "state_list", Catalogue.solarStates(), "model_list", Catalogue.solarModels(),
                "rating_privilege", u != null && !rated ? "Y" : "N");
    }

    private static Http.Res solarEnquiry(Http.Req req) {
        Map<String, Object> u = optionalUser(req);
        if (req.param("name").trim().isEmpty() || req.param("phone").trim().isEmpty()) {
            throw fail(400, "Name and contact number are required");
        }
        Map<String, Object> e = Json.obj("user_id", u == null ? "" : u.get("user_id"));
        for (String f : "capacity_id,name,phone,state,power_usage,email,message".split(",")) {
            e.put(f, req.param(f));
        }
        e.put("created", Store.format(Store.now(), "yyyy-MM-dd HH:mm:ss"));
        Store.list("solar_enquiries").add(e);
        Outbox.mail("solar-desk", "Solar enquiry from " + e.get("name"), Json.write(e));
        return ok("Success");
    }

    // ---------------------------------------------------------------- brand site

    static Http.Res statesOrDistricts(Http.Req req) {
        List<Object> out = new ArrayList<>();
        if (req.path.endsWith("/get-state-list")) {
            for (String s : Catalogue.states()) {
                out.add(Json.obj("State", s));
            }
        } else {
            for (String d : Catalogue.districts(req.query.getOrDefault("state", "").replace('+', ' '))) {
                out.add(Json.obj("District", d));
            }
        }
        return Http.Res.json(200, out);
    }
}
