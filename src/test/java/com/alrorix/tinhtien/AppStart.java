/*
 * Drives the app under Robolectric from its launch intent, checking roughly every 100 ms: each
 * activity start found in the shadow queues builds and sets up that activity, which becomes the
 * current screen, and each started service is created and given one start command. When the time
 * runs out it idles the main looper once more, prints visible text views depth-first and draws the
 * current window to a PNG.
 */
package com.alrorix.tinhtien;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README), not a test: launches the launcher activity named in the manifest
 * the way Android does, starts the activities and services that the app asks to start, lets it run
 * for -Dstart.seconds (5), then prints what the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h780dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = start(launch);
        // Reads the system property start.seconds, default 5; for example -Dstart.seconds=10 runs
        // the loop for 10 000 ms of wall time.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 5) * 1000;
        while (System.currentTimeMillis() < end) {
            // Idling runs queued main-thread work, such as posted log appends and Task listeners,
            // before the queues are checked.
            shadowOf(Looper.getMainLooper()).idle();
            // Each getNext call removes the intent it returns, so every start is handled once;
            // starts made on the current activity are checked before those made through the
            // application, and at most one activity starts per pass.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                activity = start(next);
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                System.out.println("Service started: " + service.getComponent().getClassName());
                // create then startCommand(0, 1) runs onCreate and onStartCommand as a real start
                // would; the controller is not kept, so the service is never destroyed here.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                        .asSubclass(Service.class), service).create().startCommand(0, 1);
            }
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private Activity start(Intent intent) throws Exception {
        System.out.println("Activity started: " + intent.getComponent().getClassName());
        // setup runs create, start and resume and makes the activity visible, so its views are
        // laid out before they are printed or drawn.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    private void print(View view) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view shows its hint in parentheses, and line breaks become | so each
            // view prints on one line.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + shown.replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
