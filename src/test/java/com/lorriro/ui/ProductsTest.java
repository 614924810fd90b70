package com.lorriro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.AppTestBase;
import com.lorriro.R;
import com.lorriro.action.ProductActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Product;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.models.ProductModel;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Product kinds and the list of my products, synced to the database. */
public class ProductsTest extends AppTestBase {

    /** Adds a product to the account through the product server, as the add screens post it; its device token. */
    private static String addProductOnServer(String accessToken, String body) throws Exception {
        return post("Products/submitProductProfile", accessToken, body).getString("device_token");
    }

    private static org.json.JSONObject post(String call, String accessToken, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://appserver.example/mobileapps/verano/index.php?" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Access-Token", accessToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void myPlugsAreListedAndStored() throws Exception {
        MainActivity main = startLoggedIn();
        String token = new UserPreferenceActions(new DatabaseHelper(main)).getKeyValue("access_token");
        addProductOnServer(token, "{\"serial_number\":\"MC6020000001\",\"product_id\":\"602\",\"product_code\":\"PLG\","
                + "\"ssid_name\":\"Desk\"}");

        AccountTest.openDrawerItem(main, R.id.nave_my_products);
        List<ProductModel> kinds = new ProductModel().initProductModels(main);
        int plug = 0;
        while (!"PLG".equals(kinds.get(plug).getModelId())) {
            plug++;
        }
        RecyclerView kindList = main.findViewById(R.id.recyclerView);
        kindList.measure(0, 0);
        kindList.layout(0, 0, 1000, 4000);
        kindList.findViewHolderForAdapterPosition(plug).itemView.performClick();
        idleUntil(() -> true);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(MyProductsFragment.class, shown.getClass());

        ProductActions products = new ProductActions(new DatabaseHelper(main));
        idleUntil(() -> products.getProductBySerialNumber("MC6020000001") != null);
        Product stored = products.getProductBySerialNumber("MC6020000001");
        assertEquals("PLG", stored.getProductCode());
        RecyclerView list = shown.requireView().findViewById(R.id.recyclerView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertNotNull(stored.getModelName());
    }

    @Test
    public void aComplaintIsRaisedForMyProduct() throws Exception {
        MainActivity main = startLoggedIn();
        String token = new UserPreferenceActions(new DatabaseHelper(main)).getKeyValue("access_token");
        String device = addProductOnServer(token, "{\"serial_number\":\"MC6020000001\",\"product_id\":\"602\",\"product_code\":\"PLG\","
                + "\"ssid_name\":\"Desk\"}");
        // Complaints are taken for products registered after their setup.
        post("connectproduct", token, "{\"device_token\":\"" + device + "\"}");
        AccountTest.openDrawerItem(main, R.id.nav_complaint);
        ProductActions products = new ProductActions(new DatabaseHelper(main));
        idleUntil(() -> products.getProductBySerialNumber("MC6020000001") != null);
        idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.product).performClick();
        SolarTest.pickItem(5); // smart plug
        main.findViewById(R.id.nickName).performClick();
        SolarTest.pickItem(0);
        ((android.widget.EditText) main.findViewById(R.id.subject)).setText("No power");
        ((android.widget.EditText) main.findViewById(R.id.message)).setText("The plug does not switch on");
        main.findViewById(R.id.submit).performClick();
        idleUntil(() -> !com.lorriro.stubs.server.StubServers.records("complaints").isEmpty());
        java.util.Map<String, Object> complaint = com.lorriro.stubs.server.StubServers.records("complaints").get(0);
        assertEquals("No power", complaint.get("subject"));
    }
}
