/*
 * Checks under Robolectric what the app's start leaves behind and that its local database
 * round-trips data. One test reads the running Application, the toolkit's initialized flag and a
 * notification channel. The other writes a product and a preference through the action classes
 * over one DatabaseHelper and reads them back.
 */
package com.lorriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lorriro.action.ProductActions;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.entity.Product;
import com.lorriro.entity.UserPreference;
import com.lorriro.helper.DatabaseHelper;
import com.weldavik.tookit.ToolKitSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsBehindTheToolkitCheck() {
        // RuntimeEnvironment hands back the Application Robolectric built for this test, and
        // LorriRo.getInstance() must return that very object.
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, LorriRo.getInstance());
        assertTrue(ToolKitSdk.isSdkInitialized());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A null channel here means the app's start registered no channel under this id.
        assertNotNull(nm.getNotificationChannel("LorriRo"));
    }

    @Test
    public void databaseStoresProductsAndPreferences() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        ProductActions products = new ProductActions(db);
        Product p = new Product();
        p.setSerialNumber("MC6020000001");
        p.setProductCode("PLG");
        p.setModelName("16A");
        products.insertProduct(p);
        // The product is found again only by the serial number given to insertProduct, so the
        // lookup key is that field.
        assertEquals("16A", products.getProductBySerialNumber("MC6020000001").getModelName());

        UserPreferenceActions prefs = new UserPreferenceActions(db);
        UserPreference token = new UserPreference();
        token.setId(1);
        token.setKey("access_token");
        token.setValue("first");
        // The same id and key are written twice, so insertOrUpdateKey must overwrite the existing
        // key and leave its newer value.
        prefs.insertOrUpdateKey(token);
        token.setValue("second");
        prefs.insertOrUpdateKey(token);
        assertEquals("second", prefs.getKeyValue("access_token"));
    }
}
