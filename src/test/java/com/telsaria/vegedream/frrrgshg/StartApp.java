package com.telsaria.vegedream.frrrgshg;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): Robolectric, as the device, starts the launcher screen Audio464187
 * (or the one named by -Dscreen=...) with the stand-in server, and this prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Class<? extends Activity> type = Class.forName("com.telsaria.vegedream.frrrgshg."
                + System.getProperty("screen", "Audio464187")).asSubclass(Activity.class);
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(type);
        host.open(shown);
        System.out.println(Host.describe(shown.get()));
    }
}
