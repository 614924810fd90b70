package com.lorriro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.lorriro.AppTestBase;
import com.lorriro.action.UserPreferenceActions;
import com.lorriro.helper.DatabaseHelper;

import org.junit.Test;

public class AccountTest extends AppTestBase {

    @Test
    public void logInFromTheLauncherOpensTheMainScreen() {
        MainActivity main = startLoggedIn();
        assertFalse(main.isFinishing());
        UserPreferenceActions prefs = new UserPreferenceActions(new DatabaseHelper(main));
        assertNotNull(prefs.getKeyValue("access_token"));
        assertEquals("user@mail.example", prefs.getKeyValue("email"));
    }
}
