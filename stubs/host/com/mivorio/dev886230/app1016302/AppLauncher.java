/*
 * All launcher entries share one AppHost, so services started by one screen keep running into the
 * next; the settle after destroy delivers starts made during teardown.
 */
package com.mivorio.dev886230.app1016302;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): launches each of the manifest's launcher entries on the host
 * stand-in, as a device's launcher would, prints what the screen shows, taps its first row and
 * prints it again. Run with
 * mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.Binding.class, AppHost.Dialogs.class})
public class AppLauncher {

    @Test
    public void launchEveryScreen() throws Exception {
        AppHost host = new AppHost();
        for (String name : host.launcherEntries()) {
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = host.launch(screen);
            System.out.println(AppHost.describe(controller.get()));
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            list.getChildAt(0).performClick();
            host.play(1500);
            System.out.println("after a tap on the first row:\n" + AppHost.describe(controller.get()) + "\n");
            controller.pause().stop().destroy();
            host.settle();
        }
    }
}
