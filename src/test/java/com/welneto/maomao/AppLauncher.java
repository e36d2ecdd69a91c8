package com.welneto.maomao;

import android.app.Activity;
import android.content.Intent;

import com.welneto.maomao.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: the stand-in server, then SplashActivity, then each activity the app starts in
 * turn. Prints every screen's class and visible texts and writes its picture under target/screens.
 * Run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Activity activity = start(SplashActivity.class);
        // Follows started activities until a screen starts none.
        for (int n = 1; activity != null; n++) {
            final Activity current = activity;
            // Gives each screen up to 3 s to finish or start another. The shot is taken either
            // way.
            waitFor(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null, 3000);
            shot(activity, n + "-" + activity.getClass().getSimpleName());
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The next screen is built from the very intent it was started with, extras included.
            activity = next == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
    }
}
