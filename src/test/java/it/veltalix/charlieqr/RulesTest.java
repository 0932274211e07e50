/*
 * Checks the rules the app applies once data is in: which table-QR texts QrData refuses and what
 * it reads from a good one, how a category's text is picked for a language, when ordering and the
 * waiter call are offered for a loaded place, and when a kept place counts as outdated. The load
 * helper goes through AppController the way the app does and waits on the callback. Several tests
 * change a Place that BrowseTest.serverPlace returns and then load again; they raise its version
 * each time, because without a new version the kept copy is used, as the last test asserts.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.CategoryImpl;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.VariationLoader;
import it.veltalix.charlieqr.model.pojo.Place;
import it.veltalix.charlieqr.util.QrData;
import it.veltalix.charlieqr.util.QrParseException;

/** The rules the browse jobs rest on. */
public class RulesTest extends AppTestCase {

    /** Loads a place as the app does (AppController.loadMenu, no forced download). */
    private MenuController load(int placeId) {
        // loadMenu is handed an Activity that has gone through its full lifecycle with setup(),
        // not a bare instance.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean done = new AtomicBoolean();
        AppController.getInstance().loadMenu(activity, placeId, false, true, new MenuController.MenuCallback() {
            public void onSuccess() { done.set(true); }
            // Any load error ends the test at once and reports the message it was given.
            public void onError(String message) { fail(message); }
        });
        // Blocks until onSuccess has set the flag, so the caller gets a controller whose load has
        // finished.
        waitUntil(done::get);
        AppController.getInstance().setPlaceId(placeId);
        return AppController.getInstance().getOrderFlow();
    }

    @Test
    public void qrDataRefusesWhatIsNotATableCode() throws Exception {
        // Each input here must throw QrParseException: null, empty, a scheme other than
        // http/https, no locale, a locale that is not a number, a tav that is not a number, and no
        // scheme at all.
        for (String bad : new String[]{null, "", "ftp://h/?locale=1", "http://h/?tav=5", "http://h/?locale=x",
                "http://h/?locale=1&tav=five", "locale=1"}) {
            try {
                new QrData(bad);
                // Reached only when the constructor returned without throwing, so a string that is
                // accepted fails the test and is named in the message.
                fail("accepted " + bad);
            } catch (QrParseException expected) {
            }
        }
        // With only a locale given, the server URL keeps scheme, host, port and path, drops the
        // query and adds a trailing slash. The table is 0, it is not bis and the group is -1.
        QrData qr = new QrData("https://h:81/app?locale=3");
        assertEquals("https://h:81/app/", qr.getServerUrl());
        assertEquals(0, qr.getTableNumber());
        assertFalse(qr.isTableBis());
        assertEquals(-1, qr.getGroupId());
    }

    @Test
    public void localizedTextFallsBackToTheTagThenItalianThenEmpty() {
        CategoryImpl cat = new CategoryImpl(1, 11, 1, 1, 1, 0);
        cat.putText("en-GB", "Crisps");
        cat.putText("en-US", "Chips");
        cat.putText("it-IT", "Patatine");
        // A second text for a tag that already has one is ignored, so en-US stays "Chips".
        cat.putText("en-US", "later text ignored");
        // An exact tag wins. A bare "en", or "en_AU" with an underscore, gives the en-US text and
        // not the en-GB one put first. An unknown language or null falls back to it-IT.
        String[][] cases = {{"en-GB", "Crisps"}, {"en-US", "Chips"}, {"en", "Chips"}, {"en_AU", "Chips"},
                {"fr-FR", "Patatine"}, {null, "Patatine"}};
        for (String[] c : cases) {
            cat.setLanguage(c[0]);
            // The language doubles as the assertion message, so a failure names the case that
            // broke.
            assertEquals(c[0], c[1], cat.toString());
        }
        CategoryImpl untranslated = new CategoryImpl(1, 12, 1, 1, 1, 0);
        untranslated.putText("en-US", "Drinks");
        untranslated.setLanguage("de");
        // With no text for the tag and no Italian text, the result is the empty string, not null.
        assertEquals("", untranslated.toString());
    }

    @Test
    public void loadedAndBusyFollowThePlaceStatusTagsAndTable() throws Exception {
        MenuController ponte = load(1);         // tag "2", take-away allowed, range 1-20, active
        assertTrue(ponte.isOrderingEnabled());
        AppController.getInstance().getOrder().setTavNum(5);
        // Table 5 is inside the 1-20 range, so no waiter call. Table 25 is outside it and does get
        // one.
        assertFalse(ponte.isWaiterCallEnabled());
        AppController.getInstance().getOrder().setTavNum(25);
        assertTrue(ponte.isWaiterCallEnabled());

        // The Place returned here is what the server answers with, so changing it and raising the
        // version changes the next load.
        Place bar = BrowseTest.serverPlace(this, 3);     // tag "2", no take-away
        assertTrue(load(3).isOrderingEnabled());
        bar.setTavServiceDisabled(true);
        bar.setVersion(2);
        // Each of these turns ordering off on its own: the table service flag, an El of "1", and
        // status 3.
        assertFalse(load(3).isOrderingEnabled());
        bar.setTavServiceDisabled(false);
        bar.setEl("1");
        bar.setVersion(3);
        assertFalse(load(3).isOrderingEnabled());
        bar.setEl("2");
        bar.setStatus(3);                               // not available
        bar.setVersion(4);
        MenuController closed = load(3);
        assertFalse(closed.isOrderingEnabled());
        AppController.getInstance().getOrder().setTavNum(25);
        // A place that is not available refuses the waiter call too, even for a table outside the
        // range.
        assertFalse(closed.isWaiterCallEnabled());
    }

    @Test
    public void keptPlaceIsRefreshedOnlyForANewerMenuVersion() throws Exception {
        DataController data = DataController.getInstance(RuntimeEnvironment.getApplication());
        // With nothing kept for place 1, any menu version counts as newer.
        assertTrue(data.isNewerMenuAvailable(1, null));          // nothing kept yet
        load(1);
        assertFalse(data.isNewerMenuAvailable(1, null));
        VariationLoader passive = new VariationLoader(1);      // a first passive open reads the kept place
        AtomicBoolean opened = new AtomicBoolean();
        passive.setCallback(new MenuController.MenuCallback() {
            public void onSuccess() { opened.set(true); }
            public void onError(String message) { fail(message); }
        });
        // The true argument makes this a passive open, and it must succeed using only the kept
        // place.
        passive.loadMenu(Robolectric.buildActivity(Activity.class).setup().get(), true);
        waitUntil(opened::get);
        assertEquals("Osteria del Ponte", passive.getTable().getName());
        Place ponte = BrowseTest.serverPlace(this, 1);
        ponte.setName("Osteria Nuova");
        // A new name without a new version is not fetched; the kept name stays.
        assertEquals("Osteria del Ponte", load(1).getTable().getName());
        ponte.setVersion(4);
        assertTrue(data.isNewerMenuAvailable(1, null));
        MenuController fresh = load(1);
        assertEquals("Osteria Nuova", fresh.getTable().getName());
        assertEquals(4, fresh.getTable().getVersion());
        assertFalse(data.isNewerMenuAvailable(1, null));
        data.resetPlace(1);
        // resetPlace drops the kept place, so a download is needed again.
        assertTrue(data.isNewerMenuAvailable(1, null));
    }
}
