package com.telsaria.vegedream.frrrgshg;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): Robolectric, as the device, starts the launcher screen (or the
 * screen named by -Dscreen=...) with the stand-in server, and this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String screen = System.getProperty("screen");
        Class<? extends Activity> type = Class.forName(screen != null ? "com.telsaria.vegedream.frrrgshg." + screen
                : host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                        .getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(type).setup().get();
        host.runServices();
        System.out.println(Host.describe(shown));
    }
}
