package com.lorriro;

import com.weldavik.tookit.ToolKitSdk;

import java.lang.reflect.Field;

/**
 * The app's Application for tests. Robolectric makes a new Application for every test in one JVM,
 * where a real device makes one per process; ToolKitSdk refuses a second initialize in a process,
 * so its process-wide flag is cleared first. LorriRo.onCreate then runs unchanged, validity check
 * included.
 */
public class TestLorriRo extends LorriRo {

    @Override
    public void onCreate() {
        try {
            Field initialized = ToolKitSdk.class.getDeclaredField("sdkInitialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
