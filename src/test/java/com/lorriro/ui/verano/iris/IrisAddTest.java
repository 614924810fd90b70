/*
 * Adds an Iris through the add form as a logged-in user, then checks both results of the submit:
 * the next activity started is the Iris configure screen carrying the serial, and the heater row
 * saved in the local database holds the two keys StubServers.deviceKeys gives for that serial.
 */
package com.lorriro.ui.verano.iris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorriro.AppTestBase;
import com.lorriro.action.VeranoActions;
import com.lorriro.entity.Verano;
import com.lorriro.helper.DatabaseHelper;
import com.lorriro.stubs.server.StubServers;
import com.lorriro.ui.AddProductActivity;
import com.lorriro.ui.MainActivity;
import com.lorriro.ui.verano.HeaterTestSupport;

import org.junit.Test;

public class IrisAddTest extends AppTestBase {

    @Test
    public void addingAnIrisStoresTheCloudKeysAndOpensItsConfiguration() {
        MainActivity main = startLoggedIn();
        // A null password sends addHeater down its QR-scan path, so the serial arrives as the scan
        // result and "Bath" is typed as the nickname instead of an SSID.
        AddProductActivity add = HeaterTestSupport.addHeater(main, "IRIS-SMART-15L", "MC3020000001", "Bath", null);
        Intent next = shadowOf(add).getNextStartedActivity();
        assertEquals(IrisConfigureActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("MC3020000001", next.getStringExtra("serial_number"));
        Verano iris = new VeranoActions(new DatabaseHelper(main)).getVerano("MC3020000001");
        assertNotNull(iris);
        String[] keys = StubServers.deviceKeys("MC3020000001");
        assertEquals(keys[0], iris.getKey1());
        assertEquals(keys[1], iris.getKey2());
    }
}
