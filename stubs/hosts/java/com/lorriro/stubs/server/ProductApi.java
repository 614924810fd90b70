// Stand-in for the app's outside servers: the product backend (products, shares, settings, readings, complaints).
package com.lorriro.stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.lorriro.stubs.server.Http.fail;
import static com.lorriro.stubs.server.Http.ok;
import static com.lorriro.stubs.server.Store.str;

/**
 * Products are kept by their device token, the key the app sends back in the Device-Token
 * header. A product belongs to the user who added it; a share gives another user the same
 * product, listed to them with is_shared "Y".
 */
final class ProductApi {
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private ProductApi() {
    }

    static Http.Res handle(Http.Req req) {
        switch (req.endpoint.toLowerCase()) {
            case "productmodel": return models(req);
            case "getproductinfo": return productInfo(req);
            case "getnicknames": AccountApi.user(req); return ok("Success", "listing", Catalogue.nicknames(req.param("category_id")));
            case "getbatterybrands": AccountApi.user(req); return ok("Success", "listing", Catalogue.brands(false));
            case "getsolarpanelbrands": AccountApi.user(req); return ok("Success", "listing", Catalogue.brands(true));
            case "products/submitproductprofile":
            case "submitproductprofile/v1": return submitProduct(req);
            case "getmyproducts": return myProducts(req);
            case "products/deleteproduct": return deleteProduct(req);
            case "shareproduct": return share(req);
            case "deleteshareproduct": return deleteShare(req);
            case "connectproduct": return connect(req);
            case "submitmacid": return submitMacId(req);
            case "installationrequest": return installationRequest(req);
            case "getveranosettings": return ok("Success", "verano_settings", settings(product(req, AccountApi.user(req), false)));
            case "updatesettingsfrommobile": return updateSettings(req);
            case "getradiussettings": return radius(req);
            case "submitradiussettings": return submitRadius(req);
            case "editlocation": return editLocation(req);
            case "submitproductunits": return units(req);
            case "energyreset": return energyReset(req);
            case "users/submitcomplaint": return submitComplaint(req);
            case "getuserfeedback": return feedbacks(req);
            case "complaintstatus": return complaintStatus(req);
            default: return Http.Res.json(404, Json.obj("statusCode", 404L, "statusMessage", "Unknown endpoint " + req.endpoint));
        }
    }

    static Map<String, Map<String, Object>> products() {
        return Store.table("products");
    }

    static Map<String, Map<String, Object>> shares() {
        return Store.table("shares");
    }

    /** The product named by the Device-Token header (or a device_token field), seen by this user. */
    static Map<String, Object> product(Http.Req req, Map<String, Object> user, boolean ownerOnly) {
        String token = req.header("Device-Token");
        if (token.isEmpty()) {
            token = req.param("device_token");
        }
        Map<String, Object> p = products().get(token);
        if (p == null || !(isOwner(p, user) || (!ownerOnly && shareOf(p, user) != null))) {
            throw fail(404, "Product not found");
        }
        return p;
    }

    private static boolean isOwner(Map<String, Object> p, Map<String, Object> user) {
        return user.get("user_id").equals(p.get("owner_id"));
    }

    private static Map<String, Object> shareOf(Map<String, Object> p, Map<String, Object> user) {
        for (Map<String, Object> s : shares().values()) {
            if (p.get("device_token").equals(s.get("device_token")) && user.get("user_id").equals(s.get("user_id"))) {
                return s;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue

    private static Http.Res models(Http.Req req) {
        AccountApi.user(req);
        String code = Catalogue.productCode(req.param("product"));
        List<Map<String, Object>> list = Catalogue.models(code);
        if (list.isEmpty()) {
            throw fail(404, "Unknown product " + req.param("product"));
        }
        return ok("Success", "product_code", code, "productModels", list);
    }

    private static Http.Res productInfo(Http.Req req) {
        AccountApi.user(req);
        String qr = req.param("QRcode").trim();
        Map<String, Object> model = Catalogue.modelBySerial(qr);
        if (model != null) {
            return ok("Success", "MaterialCode", model.get("material_code"), "ModelName", model.get("model_name"),
                    "product_id", model.get("product_id"), "product", model.get("product"),
                    "product_code", model.get("product_code"), "device_code", model.get("device_code"));
        }
        Map<String, Object> part = Catalogue.accessoryBySerial(qr);
        if (part != null) {
            return ok("Success", "MaterialCode", part.get("material_code"), "ModelName", part.get("model_name"),
                    "product", part.get("product"), "brand", part.get("brand"), "capacity", part.get("capacity"),
                    "type", part.get("type"));
        }
        throw fail(404, "This code does not belong to a known product");
    }

    // ---------------------------------------------------------------- add, edit, list, delete

    private static Http.Res submitProduct(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        boolean edit = "edit".equalsIgnoreCase(req.param("operation"));
        Map<String, Object> p;
        if (edit) {
            p = products().get(req.param("device_token"));
            if (p == null || !isOwner(p, user)) {
                throw fail(404, "Product not found");
            }
        } else {
            String serial = req.param("serial_number").trim();
            if (serial.isEmpty()) {
                throw fail(400, "Please enter the serial number");
            }
            for (Map<String, Object> other : products().values()) {
                if (serial.equalsIgnoreCase(str(other.get("serial_number")))) {
                    throw fail(409, "This product is already registered");
                }
            }
            Map<String, Object> model = Catalogue.model(req.param("product_id"));
            if (model == null || !model.get("product_code").equals(Catalogue.productCode(req.param("product_code")))) {
                throw fail(400, "Please select a valid model");
            }
            String token;
            do {
                token = Store.code(8);
            } while (products().containsKey(token));
            p = Json.obj("device_token", token, "owner_id", user.get("user_id"), "serial_number", serial,
                    "product_code", model.get("product_code"), "product_id", model.get("product_id"),
                    "model_name", model.get("model_name"), "device_code", model.get("device_code"),
                    "crm_status", 0L, "mac_id", "", "ap_name", "", "uuid", "", "unit", "", "ssid_password", "",
                    "last_energy_sync_time", null, "created", Store.format(Store.now(), TIME));
            for (String f : "country_code,country_name,time_zone_id,time_zone_name".split(",")) {
                p.put(f, str(user.get(f)));
            }
            products().put(token, p);
        }
        if (req.has("ssid_name") && req.param("ssid_name").trim().isEmpty()) {
            throw fail(400, "Please enter a name for the product");
        }
        for (String f : "ssid_name,ssid_password,purchase_date,dealer_name,dealer_contact,battery_brand,battery_capacity,battery_type".split(",")) {
            if (req.params.containsKey(f)) {
                p.put(f, req.param(f));
            }
        }
        for (String f : new String[]{"latitude", "longitude"}) {
            if (req.params.get(f) instanceof Number) {
                p.put(f, req.params.get(f));
            }
        }
        if (req.params.containsKey("image")) {
            // Only a warranty_image flag is kept; this stub stores none of the uploaded image
            // content.
            p.put("warranty_image", Boolean.TRUE);
        }
        if (req.params.containsKey("battery_serial_no")) {
            p.put("battery_serial_no", parts(req.params.get("battery_serial_no"), false));
        }
        if (req.params.containsKey("panel_list")) {
            p.put("panel_list", parts(req.params.get("panel_list"), true));
        }
        Map<String, Object> model = Catalogue.model(str(p.get("product_id")));
        return ok(edit ? "Product updated successfully" : "Product added successfully",
                "device_token", p.get("device_token"), "product_id", p.get("product_id"),
                "device_code", p.get("device_code"), "product_image", model.get("product_image"),
                "product_manual", model.get("product_manual"));
    }

    /** Battery or panel rows as stored: ids given, the scanned model keys in the listing's names. */
    @SuppressWarnings("unchecked")
    private static List<Object> parts(Object value, boolean panels) {
        List<Object> out = new ArrayList<>();
        for (Object o : Http.listOf(value)) {
            if (!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> in = (Map<String, Object>) o;
            String id = str(in.get("id"));
            Map<String, Object> row = Json.obj("id", id.isEmpty() ? String.valueOf(Store.next("part", 1)) : id,
                    "serial_number", str(in.get("serial_number")),
                    "model_name", str(in.containsKey("ModelName") ? in.get("ModelName") : in.get("model_name")),
                    "material_code", str(in.containsKey("MaterialCode") ? in.get("MaterialCode") : in.get("material_code")),
                    "brand_name", str(in.get("brand_name")),
                    "is_custom_brand", str(in.get("is_custom_brand")).isEmpty() ? "N" : str(in.get("is_custom_brand")));
            if (panels) {
                row.put("capacity", str(in.get("capacity")));
            }
            out.add(row);
        }
        return out;
    }

    private static Http.Res myProducts(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> p : products().values()) {
            if (isOwner(p, user)) {
                list.add(listing(p, "N", ownerShares(p)));
            } else if (shareOf(p, user) != null) {
                list.add(listing(p, "Y", new ArrayList<>()));
            }
        }
        Object reported = user.get("app_version_code");
        long minimum = ((Number) Store.setting("minimum_version_code", 0L)).longValue();
        boolean mandatoryUpdate = reported instanceof Number && ((Number) reported).longValue() < minimum;
        return ok("Success", "product_list", list,
                "mandatoryMobileVerification", Store.setting("mandatory_mobile_verification", Boolean.FALSE),
                "mandatoryAppUpdate", mandatoryUpdate,
                "mandatoryAppUpdateCancelable", Store.setting("mandatory_app_update_cancelable", Boolean.TRUE));
    }

    private static List<Object> ownerShares(Map<String, Object> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : shares().values()) {
            if (p.get("device_token").equals(s.get("device_token"))) {
                out.add(Json.obj("share_id", s.get("share_id"), "email", s.get("email"), "contact_phone", s.get("contact_phone")));
            }
        }
        return out;
    }

    /** One row of product_list with the keys MyProductsFragment, ProductAdaptor and the others read. */
    private static Map<String, Object> listing(Map<String, Object> p, String isShared, List<Object> shared) {
        Map<String, Object> model = Catalogue.model(str(p.get("product_id")));
        Map<String, Object> row = Json.obj();
        for (String f : ("ssid_name,product_code,serial_number,device_token,dealer_name,dealer_contact,product_id,"
                + "model_name,purchase_date,device_code,unit,country_code,country_name,time_zone_id,time_zone_name,"
                + "mac_id,uuid,ssid_password,ap_name,battery_brand,battery_capacity,battery_type").split(",")) {
            row.put(f, str(p.get(f)));
        }
        row.put("crm_status", p.get("crm_status"));
        row.put("is_shared", isShared);
        row.put("shared_products", Json.write(shared));
        row.put("last_energy_sync_time", p.get("last_energy_sync_time"));
        for (String f : "product_image,product_manual,is_ble,is_wifi,is_solar,solar_bundle_product,battery_types".split(",")) {
            row.put(f, str(model.get(f)));
        }
        row.put("no_solar_panels", model.get("no_solar_panels") == null ? 0L : Long.parseLong(str(model.get("no_solar_panels"))));
        Object watt = model.get("solar_panel_watt");
        long panels = ((Number) row.get("no_solar_panels")).longValue();
        row.put("panels_watt_limit", watt == null ? 0L : ((Number) watt).longValue() * panels);
        row.put("battery_serial_no", Json.write(Http.listOf(p.get("battery_serial_no"))));
        List<Object> panelList = Http.listOf(p.get("panel_list"));
        row.put("panel_list", Json.write(panelList));
        long total = 0;
        for (Object o : panelList) {
            try {
                total += Long.parseLong(str(((Map<?, ?>) o).get("capacity")).replaceAll("\\D", ""));
            } catch (NumberFormatException ignored) {
                // a panel without a capacity adds nothing
            }
        }
        row.put("solar_panels_watt", panelList.isEmpty() ? null : String.valueOf(total));
        if (p.get("latitude") != null) {
            row.put("latitude", p.get("latitude"));
            row.put("longitude", p.get("longitude"));
        }
        return row;
    }

    private static Http.Res deleteProduct(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        Map<String, Object> p = product(req, user, false);
        if (isOwner(p, user)) {
            products().remove(str(p.get("device_token")));
            shares().values().removeIf(s -> p.get("device_token").equals(s.get("device_token")));
        } else {
            shares().remove(str(shareOf(p, user).get("share_id")));
        }
        return ok("Product deleted successfully");
    }

    private static Http.Res share(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        Map<String, Object> p = product(req, user, true);
        String email = req.param("email").trim();
        String phone = req.param("contact_phone").trim();
        if (email.isEmpty() && phone.isEmpty()) {
            throw fail(400, "Please enter an email or mobile number");
        }
        Map<String, Object> target = !email.isEmpty() ? AccountApi.userByEmail(email) : AccountApi.userByPhone(phone);
        if (target == null) {
            throw fail(404, "No user is registered with " + (email.isEmpty() ? phone : email));
        }
        if (target.get("user_id").equals(user.get("user_id"))) {
            throw fail(400, "You cannot share a product with yourself");
        }
        if (shareOf(p, target) != null) {
            throw fail(409, "This product is already shared with " + target.get("email"));
        }
        String id = String.valueOf(Store.next("share", 1));
        shares().put(id, Json.obj("share_id", id, "device_token", p.get("device_token"), "owner_id", user.get("user_id"),
                "user_id", target.get("user_id"), "email", target.get("email"), "contact_phone", str(target.get("contact_phone")),
                "created", Store.format(Store.now(), TIME)));
        // The notice only goes into the outbox list that Outbox.add keeps in Store; this stub
        // delivers no mail.
        Outbox.mail(str(target.get("email")), "A product was shared with you",
                user.get("name") + " shared " + p.get("ssid_name") + " (" + p.get("model_name") + ") with you.");
        return ok("Product shared successfully with " + target.get("email"));
    }

    private static Http.Res deleteShare(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        Map<String, Object> s = shares().get(req.param("share_id"));
        if (s == null || !(user.get("user_id").equals(s.get("owner_id")) || user.get("user_id").equals(s.get("user_id")))) {
            throw fail(404, "Share not found");
        }
        shares().remove(str(s.get("share_id")));
        return ok("Share removed");
    }

    // ---------------------------------------------------------------- setup

    private static Http.Res connect(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), true);
        p.put("crm_status", 1L);
        p.put("registered_on", Store.format(Store.now(), TIME));
        return ok("Product registered successfully");
    }

    private static Http.Res submitMacId(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), false);
        for (String f : "mac_id,ap_name,time_zone,device_type".split(",")) {
            if (!req.param(f).isEmpty()) {
                p.put(f, req.param(f));
            }
        }
        for (String f : new String[]{"latitude", "longitude"}) {
            if (req.params.get(f) instanceof Number) {
                p.put(f, req.params.get(f));
            }
        }
        return ok("Device details updated");
    }

    private static Http.Res installationRequest(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        Map<String, Object> p = product(req, user, false);
        for (Map<String, Object> r : Store.list("installations")) {
            if (p.get("device_token").equals(r.get("device_token")) && "Open".equals(r.get("status"))) {
                return ok("An installation request for this product is already registered (" + r.get("request_id") + ")");
            }
        }
        String id = "IR" + Store.next("installation", 100001);
        Store.list("installations").add(Json.obj("request_id", id, "device_token", p.get("device_token"),
                "product_id", req.param("product_id"), "user_id", user.get("user_id"), "status", "Open",
                "created", Store.format(Store.now(), TIME)));
        return ok("Installation request " + id + " registered. Our technician will contact you soon");
    }

    // ---------------------------------------------------------------- settings and readings

    @SuppressWarnings("unchecked")
    static Map<String, Object> settings(Map<String, Object> p) {
        return (Map<String, Object>) p.computeIfAbsent("verano_settings", k -> Json.obj());
    }

    private static Http.Res updateSettings(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), false);
        Map<String, Object> s = settings(p);
        for (Map.Entry<String, Object> e : req.params.entrySet()) {
            if (!e.getKey().equals("user_id")) {
                s.put(e.getKey(), str(e.getValue()));
            }
        }
        return ok("Settings updated");
    }

    /**
     * The product's geofence; its home is where the product was registered until one is submitted.
     * One never set is off: status "0", a number as the homes read it (getInt).
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> geofence(Map<String, Object> p) {
        return (Map<String, Object>) p.computeIfAbsent("geofence",
                k -> Json.obj("status", "0", "radius", "", "latitude", str(p.get("latitude")), "longitude", str(p.get("longitude"))));
    }

    private static Http.Res radius(Http.Req req) {
        Map<String, Object> g = geofence(product(req, AccountApi.user(req), false));
        return ok("Success", "status", g.get("status"), "radius", g.get("radius"),
                "latitude", g.get("latitude"), "longitude", g.get("longitude"));
    }

    private static Http.Res submitRadius(Http.Req req) {
        Map<String, Object> g = geofence(product(req, AccountApi.user(req), false));
        String status = req.param("status");
        if (!status.equals("0") && !status.equals("1")) {
            throw fail(400, "status must be 0 or 1");
        }
        for (String f : "status,radius,latitude,longitude".split(",")) {
            g.put(f, req.param(f));
        }
        return ok(status.equals("1") ? "Geo-fencing enabled" : "Geo-fencing disabled");
    }

    private static Http.Res editLocation(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), false);
        try {
            p.put("latitude", Double.parseDouble(req.param("latitude")));
            p.put("longitude", Double.parseDouble(req.param("longitude")));
        } catch (NumberFormatException e) {
            throw fail(400, "latitude and longitude must be numbers");
        }
        return ok("Location updated");
    }

    private static Http.Res units(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), false);
        String unit = req.param("unit").trim();
        try {
            if (Double.parseDouble(unit) < 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            throw fail(400, "Please enter a valid unit rate");
        }
        p.put("unit", unit);
        return ok("Unit rate saved", "unit", unit);
    }

    private static Http.Res energyReset(Http.Req req) {
        Map<String, Object> p = product(req, AccountApi.user(req), false);
        String time = Store.format(Store.now(), TIME);
        p.put("last_energy_sync_time", time);
        return ok("Energy reading reset", "last_energy_sync_time", time);
    }

    // ---------------------------------------------------------------- complaints

    private static Http.Res submitComplaint(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        String subject = req.param("subject").trim();
        String description = req.param("feedback_description").trim();
        if (subject.isEmpty() || description.isEmpty()) {
            throw fail(400, "Please enter the subject and the complaint");
        }
        String deviceToken = req.header("Device-Token");
        if (!deviceToken.isEmpty()) {
            product(req, user, false);
        }
        long now = Store.now();
        String id = String.valueOf(Store.next("feedback", 1));
        String sr = "SR" + Store.next("sr", 24000001);
        // This stub sets the plan and due dates at fixed offsets of one and three days (86,400,000
        // ms each) after submission, whatever the complaint says.
        Store.list("complaints").add(Json.obj("feedback_id", id, "sr_code", sr, "user_id", user.get("user_id"),
                "device_token", deviceToken, "product_id", req.param("product_id"), "product_code", req.param("product_code"),
                "subject", subject, "feedback_description", description, "status", "Registered", "reset", "FALSE",
                "created_date", Store.format(now, TIME),
                "ssPlanStDate", Store.format(now + 24 * 3600 * 1000L, "dd/MM/yyyy"),
                "ssDueDate", Store.format(now + 3 * 24 * 3600 * 1000L, "dd/MM/yyyy")));
        return ok("Your complaint is registered. Service request number " + sr, "sr_code", sr, "feedback_id", id);
    }

    private static Http.Res feedbacks(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        Map<String, Object> p = product(req, user, false);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : Store.list("complaints")) {
            if (p.get("device_token").equals(c.get("device_token")) && user.get("user_id").equals(c.get("user_id"))) {
                out.add(Json.obj("feedback_id", c.get("feedback_id"), "sr_code", c.get("sr_code"),
                        "subject", c.get("subject"), "feedback_description", c.get("feedback_description"),
                        "status", c.get("status"), "created_date", c.get("created_date"),
                        "ssPlanStDate", c.get("ssPlanStDate"), "ssDueDate", c.get("ssDueDate")));
            }
        }
        Collections.reverse(out);
        return ok("Success", "feedbacks", out);
    }

    private static Http.Res complaintStatus(Http.Req req) {
        Map<String, Object> user = AccountApi.user(req);
        for (Map<String, Object> c : Store.list("complaints")) {
            if (c.get("feedback_id").equals(req.param("feedback_id")) && user.get("user_id").equals(c.get("user_id"))) {
                return ok("Success", "status", c.get("status"), "reset", c.get("reset"));
            }
        }
        throw fail(404, "Complaint not found");
    }
}
