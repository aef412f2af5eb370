// The start: runs the stand-in microscope and the app in Robolectric, its host here, for
// -Dseconds (default 60), printing the app's log. Run by name: mvn test -Dtest=Start
package com.rentarex.micronview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        try (Microscope microscope = new Microscope(400)) {
            RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit().putString("host", "127.0.0.1").commit();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
            System.out.println("welcome screen: tapping " + welcome.findViewById(R.id.enter));
            welcome.findViewById(R.id.enter).performClick();
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
            long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
            MjpegView view = main.findViewById(R.id.mjpegView);
            for (int i = 0; System.currentTimeMillis() < end; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (i % 50 == 0) System.out.println("main screen playing: " + view.isRunning() + ", frame " + view.getDrawable());
                Thread.sleep(20);
            }
        }
    }
}
