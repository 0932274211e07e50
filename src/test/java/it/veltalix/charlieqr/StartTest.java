/*
 * Drives StartActivity through Robolectric, using AppTestCase's launch, next, waitUntil and
 * latestAlertText helpers and its stub server. It checks that the screen opens the places and help
 * screens, keeps a manager session and loads the general texts, warns when the server reports a
 * newer app build, and asks for confirmation before leaving. The start screen loads its data in
 * the background, so each assertion about loaded data first waits for it.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.view.HelpActivity;
import it.veltalix.charlieqr.view.PlacesActivity;
import it.veltalix.charlieqr.view.StartActivity;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsItsScreenAndOpensThePlaces() {
        StartActivity start = launch(StartActivity.class);
        assertTrue(start.findViewById(R.id.btn_start_scan).isShown());
        start.findViewById(R.id.btn_start_places).performClick();
        PlacesActivity places = next(start, PlacesActivity.class);
        LocationTracker.getInstance().stopUpdates();            // as after a sent order: the next start
        LocationTracker.getInstance().startUpdates();           // asks the screen in front, not the start
        assertEquals(1001, shadowOf(places).getLastRequestedPermission().requestCode);
    }

    @Test
    public void startLoadsTextsKeepsTheManagerSessionAndTracksLocation() throws Exception {
        // a manager logged in before: the session is not an active one, so the start keeps it
        assertTrue(AppController.getInstance().login(null, 1, "gestore1",
                it.veltalix.charlieqr.util.Utils.encryptWithDefaultKey("ponte2024")));
        StartActivity start = launch(StartActivity.class);
        // After the start screen runs, the same session, with id 1, is still there.
        assertEquals(1, AppController.getInstance().getSession().getId());
        assertNotNull(LocationTracker.getInstance());
        // The general texts arrive in the background, so the test waits for them before reading a
        // label.
        waitUntil(() -> AppController.getInstance().getGeneralTexts() != null);
        assertFalse(AppController.getInstance().getGeneralTexts().getSendDiscLabel().isEmpty());

        start.findViewById(R.id.btn_start_help).performClick();
        Intent help = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("INTENT_EXTRA_WEB").contains("/help_android_"));
    }

    @Test
    public void newerServerBuildShowsTheUpdateAlert() {
        // Must be set before launch, because the version check runs while the start screen starts.
        server.setAppVersion("1.0b7");
        StartActivity start = launch(StartActivity.class);
        // The alert appears only after the version reply has come back, so the test waits for it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(start.getString(R.string.app_update_message), latestAlertText());
    }

    @Test
    public void backAsksBeforeLeaving() {
        StartActivity start = launch(StartActivity.class);
        start.onBackPressed();
        assertEquals(start.getString(R.string.msg_confirm_exit), latestAlertText());
        // Back alone does not close the screen; it only shows the question.
        assertFalse(start.isFinishing());
        Button yes = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        yes.performClick();
        // Runs the main looper so the positive button's work takes effect before finishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(start.isFinishing());
    }
}
