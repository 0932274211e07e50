/*
 * Base for the app's Robolectric tests. Before each test it nulls the app's static singletons by
 * reflection, starts a BackendServer and points a fresh AppController at its URL. After each test
 * it waits for the queued AsyncTasks before stopping the server. Its helpers drive screens as a
 * user would: scan feeds a scanner result to the start screen, next and nextIntent find and launch
 * the screen that was started, and waitUntil pumps the main looper while background threads run.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.view.StartActivity;

/** Starts the backend stand-in for each test and clears the app's singletons between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        // The singletons are cleared before setServerUrl, so that getInstance builds a new
        // AppController to receive the new URL.
        clear("it.veltalix.charlieqr.data.AppController", "instance");
        clear("it.veltalix.charlieqr.data.DataController", "instance");
        clear("it.veltalix.charlieqr.location.LocationTracker", "instance");
        clear("com.facebook.AccessToken", "current");
        server = BackendServer.start(0);
        AppController.getInstance().setServerUrl(server.getBaseUrl());
    }

    /** Lets the test's queued background tasks end first: a late one would make the next test's DataController. */
    @After
    public void stopServer() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task completes only
        // after every task queued before it; a task still stuck after 30 seconds fails the
        // teardown with a TimeoutException instead of hanging.
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        server.stop();
    }

    private static void clear(String className, String fieldName) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and a null target sets
        // the static field.
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: background tasks run on real threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Polls every 10 ms for up to 15 seconds; each idle runs posted main-thread work such as
        // onPostExecute before the condition is checked.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached");
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        // setup drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the given one started (scanner and permission intents skipped), launched as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return launch(type, nextIntent(from, type));
    }

    /** The intent of the next screen the given one started, as next() finds it. */
    protected static Intent nextIntent(Activity from, Class<?> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Started intents without a component, like the scanner's and the permission requests,
            // are consumed and skipped.
            while (intent != null && intent.getComponent() == null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            // The intent is stored in the one-element array because the lambda cannot assign a
            // local variable.
            return (found[0] = intent) != null;
        });
        // Fails when the first screen with a component is a different class; every intent taken
        // before it has already been consumed.
        if (!type.getName().equals(found[0].getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " but got " + found[0]);
        }
        return found[0];
    }

    protected String qr(int placeId, int table) {
        // Builds the scanned text with the place id and the table in the locale and tav
        // parameters.
        return server.getBaseUrl() + "?locale=" + placeId + "&tav=" + table + "&bis=0&gruppo=1";
    }

    /** Plays the scanner app: its SCAN_RESULT reaches the start screen. */
    protected StartActivity scan(String text) {
        // Granting the camera permission lets the scan button start the scanner instead of asking
        // for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartActivity start = launch(StartActivity.class);
        // Waits until the start screen has loaded the general texts before pressing scan.
        waitUntil(() -> AppController.getInstance().getGeneralTexts() != null);
        start.findViewById(R.id.btn_start_scan).performClick();
        // Answers the intent that start launched for a result with RESULT_OK and a SCAN_RESULT
        // extra.
        Intent scanner = shadowOf(start).getNextStartedActivityForResult().intent;
        shadowOf(start).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return start;
    }

    protected static String latestAlertText() {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Null when no alert has been shown since the last reset.
        return dialog == null ? null : String.valueOf(dialog.getMessage());
    }

    protected static void dismissDialogs() {
        // Forgets the shown dialogs, so latestAlertText reports only dialogs shown later.
        ShadowDialog.reset();
    }
}
