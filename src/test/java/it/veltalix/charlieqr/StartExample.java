/*
 * Runs the start screen under Robolectric against the stub backend and prints the visible texts,
 * for a person to read; it asserts nothing. With -Dqr set, it clicks scan, feeds that text back as
 * the scanner's result, waits for the screen that follows, builds that screen from the intent it
 * was given and prints it too. The settle loop drives the main looper, with short sleeps, until a
 * condition holds or time runs out.
 */
package it.veltalix.charlieqr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.view.StartActivity;

/**
 * Starts the app as Android would and prints what its screen shows; with -Dqr=TEXT it also plays
 * the scanner app and prints the screen the app moves to. Run on request only (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        BackendServer server = null;
        try {
            // When port 8080 is already bound, the IOException leaves server null, so the running
            // server is used and is not stopped at the end.
            server = BackendServer.start(8080);
        } catch (IOException portInUse) {
            System.out.println("Using the server already on port 8080");
        }
        // Granting the camera up front means the scan button goes straight to the scanner instead
        // of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        settle(() -> AppController.getInstance().getGeneralTexts() != null);
        print(start);
        String qr = System.getProperty("qr");
        if (qr != null && !qr.isEmpty()) {
            start.findViewById(R.id.btn_start_scan).performClick();
            Intent scanner = shadowOf(start).getNextStartedActivityForResult().intent;
            // Replays the scanner's answer with the QR text in the "SCAN_RESULT" extra, as if the
            // scanner app returned it.
            shadowOf(start).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
            Intent[] next = new Intent[1];
            // A lambda cannot assign a local variable, so the one-slot array carries the intent
            // out. Every poll takes an intent off the queue, so started intents without a
            // component are dropped.
            settle(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null && next[0].getComponent() != null);
            // No screen was opened, so the start screen is printed again to show what the scan
            // changed there.
            if (next[0] == null || next[0].getComponent() == null) {
                print(start);
            } else {
                Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
                Activity shown = Robolectric.buildActivity(type, next[0]).setup().get();
                // A condition that is never true runs all rounds, giving the new screen's
                // background loads time to finish.
                settle(() -> false);
                print(shown);
            }
        }
        if (server != null) {
            server.stop();
        }
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Stops at the first true check or after 300 rounds, so it waits at least about 3 seconds
        // when the condition never holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so none of its children are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels are printed along with the other texts, in
        // layout order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
