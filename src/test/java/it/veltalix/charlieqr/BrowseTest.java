/*
 * End-to-end tests of browsing. Each test scans a code built by qr or opens the kept places list,
 * walks the screens with next, and checks texts, visibility and stored data against what the
 * BackendServer serves. Some tests change the server's data first through serverData and
 * serverPlace, to reach the status, menu version, default option and missing-file cases.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.model.pojo.Place;
import it.veltalix.charlieqr.model.pojo.RelOptCatProd;
import it.veltalix.charlieqr.util.BaseListAdapter;
import it.veltalix.charlieqr.util.Utils;
import it.veltalix.charlieqr.view.CategoriesActivity;
import it.veltalix.charlieqr.view.PlacesActivity;
import it.veltalix.charlieqr.view.ProductsActivity;
import it.veltalix.charlieqr.view.ProductsListActivity;
import it.veltalix.charlieqr.view.StartActivity;

/** The browse jobs: scan a table's code, the kept places, categories, products, product card. */
public class BrowseTest extends AppTestCase {

    /**
     * Reads a private field of the server by name with an unchecked cast; the object itself is
     * returned, so a test that changes it changes what the server serves from then on.
     */
    @SuppressWarnings("unchecked")
    static <T> T serverData(AppTestCase test, String field) throws Exception {
        Field f = test.server.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(test.server);
    }

    static Place serverPlace(AppTestCase test, int id) throws Exception {
        List<Place> places = serverData(test, "places");
        // get throws NoSuchElementException when the server holds no place with that id.
        return places.stream().filter(p -> p.getId() == id).findFirst().get();
    }

    /** The next screen started, passing over the scanner and the permission requests. */
    private static Intent started(Activity from) {
        // Unlike nextIntent, only the component-less intents are consumed; the screen found is
        // only peeked, so it stays queued for a later next call.
        Intent i;
        while ((i = shadowOf(from).peekNextStartedActivity()) != null && i.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return i;
    }


    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view through getView with no recycled view and reads the TextView
        // with the given id.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // The position is passed as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private CategoriesActivity scanPlace1(int table) {
        return next(scan(qr(1, table)), CategoriesActivity.class);
    }

    @Test
    public void scanLoadsThePlaceOpensItsCategoriesAndKeepsTheGroup() {
        // qr(1, 5) sets the table id to place 1 and the table number to 5; once categories open,
        // the kept places reach three.
        StartActivity start = scan(qr(1, 5));
        waitUntil(() -> started(start) != null);
        assertEquals(1, AppController.getInstance().getOrderFlow().getTable().getId());
        assertEquals(5, AppController.getInstance().getOrder().getTavNum());
        next(start, CategoriesActivity.class);
        Context app = RuntimeEnvironment.getApplication();
        waitUntil(() -> DataController.getInstance(app).listPlaces().size() == 3);
    }

    @Test
    public void scanRefusesBadCodesClosedPlacesAndAMissingCamera() throws Exception {
        // A code with no locale parameter is refused at once with the scan error.
        StartActivity start = scan("http://127.0.0.1/?tav=5");
        assertEquals(start.getString(R.string.err_qr_scan), latestAlertText());

        for (int place : new int[]{1, 2}) {     // suspended, cancelled
            // Place 1 gets status 4 and must show the suspended text, place 2 gets status 2 and
            // must show the deleted text; neither may start a screen.
            serverPlace(this, place).setStatus(place == 1 ? 4 : 2);
            StartActivity again = scan(qr(place, 5));
            int text = place == 1 ? R.string.err_place_susp : R.string.err_place_del;
            waitUntil(() -> again.getString(text).equals(latestAlertText()));
            assertNull(started(again));
        }

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StartActivity noCamera = launch(StartActivity.class);
        noCamera.findViewById(R.id.btn_start_scan).performClick();
        // With the camera denied, the scan button requests the permission with code 1000, and a
        // denied answer to that code shows the no-camera alert.
        assertEquals(1000, shadowOf(noCamera).getLastRequestedPermission().requestCode);
        noCamera.onRequestPermissionsResult(1000, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(noCamera.getString(R.string.err_no_camera_access), latestAlertText());
    }

    @Test
    public void placesListsTheKeptPlacesNearestFirstOpensDeletesAndClearsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The location permission and an enabled GPS provider let the places list sort by
        // distance.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartActivity start = scan(qr(1, 5));
        next(start, CategoriesActivity.class);
        waitUntil(() -> DataController.getInstance(app).listPlaces().size() == 3);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.3560);     // by the Pizzeria Il Forno
        here.setLongitude(11.7150);
        shadowOf(lm).simulateLocation(here);

        // Advances the main looper's clock by four seconds so delayed main-thread work runs before
        // the places list opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        start.findViewById(R.id.btn_start_places).performClick();
        PlacesActivity places = next(start, PlacesActivity.class);
        ListView list = places.findViewById(R.id.list_places);
        assertEquals(3, list.getAdapter().getCount());
        // Nearest first: the first row shows a distance in metres and the third one in kilometres.
        assertEquals("Pizzeria Il Forno", rowText(list, 0, R.id.list_row_text));
        assertEquals("33 mt", rowText(list, 0, R.id.list_row_dist_text));
        assertEquals("Osteria del Ponte", rowText(list, 1, R.id.list_row_text));
        assertEquals("Bar Centrale", rowText(list, 2, R.id.list_row_text));
        assertTrue(rowText(list, 2, R.id.list_row_dist_text).endsWith(" km"));

        // Opening the third row switches the order flow to place 3.
        click(list, 2);
        next(places, CategoriesActivity.class);
        assertEquals(3, AppController.getInstance().getOrderFlow().getTable().getId());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // A long click then the positive button removes row 0, which drops the count from 3 to 2
        // both in the list and in DataController.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(places.getString(R.string.msg_place_action_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, DataController.getInstance(app).listPlaces().size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The neutral button keeps the row but clears the kept menu, so isNewerMenuAvailable(1,
        // null) turns from false to true.
        assertFalse(DataController.getInstance(app).isNewerMenuAvailable(1, null));     // place 1's menu kept
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);   // Osteria del Ponte
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(places.getString(R.string.msg_place_action_clear), ShadowToast.getTextOfLatestToast());
        assertTrue(DataController.getInstance(app).isNewerMenuAvailable(1, null));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void categoriesShowThePlaceItsButtonsAndCloseOnANewerMenu() throws Exception {
        StartActivity start = scan(qr(1, 25));      // a table outside the take-away range 1-20
        waitUntil(() -> started(start) != null);
        // The version is raised after the scan has loaded the place but before categories open, so
        // that screen finds a newer menu, warns, and finishes on the neutral button.
        serverPlace(this, 1).setVersion(4);
        CategoriesActivity cat = next(start, CategoriesActivity.class);
        assertEquals("Osteria del Ponte", text(cat, R.id.txt_place));
        ListView list = cat.findViewById(R.id.list_cat);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("First courses", rowText(list, 1, R.id.list_cat_row_desc));
        assertEquals(View.VISIBLE, cat.findViewById(R.id.badge_cat_layout_cart).getVisibility());
        assertEquals(View.VISIBLE, cat.findViewById(R.id.btn_cat_history).getVisibility());
        assertEquals(View.VISIBLE, cat.findViewById(R.id.btn_cat_bell).getVisibility());
        // The Facebook login button is invisible on this screen.
        assertEquals(View.INVISIBLE, cat.findViewById(R.id.btn_cat_fblogin).getVisibility());

        waitUntil(() -> cat.getString(R.string.warn_place_update_reuired).equals(latestAlertText()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cat.isFinishing());
    }

    @Test
    public void takeAwayWithTableAsksTheNumberBeforeThePlaceMessages() {
        // A take-away with table place scanned with table 0 opens categories with the table number
        // dialog.
        CategoriesActivity cat = next(scan(qr(3, 0)), CategoriesActivity.class);    // Bar Centrale: take-away with table
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Table number:", ((TextView) ask.findViewById(R.id.dialog_textView)).getText().toString());
        assertEquals("Table bis", ((CheckBox) ask.findViewById(R.id.dialog_checkbox)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();                // empty: asked again
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(ask, again);
        ((EditText) again.findViewById(R.id.dialog_edittext)).setText("12");
        ((CheckBox) again.findViewById(R.id.dialog_checkbox)).setChecked(true);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "12" with bis checked is stored as table number 12 and bis 1; only then is the place's
        // message shown.
        assertEquals(12, AppController.getInstance().getOrder().getTavNum());
        assertEquals(1, AppController.getInstance().getOrder().getTavBis());
        assertEquals("Breakfast served until 11.", latestAlertText());
    }

    @Test
    public void productsOfACategoryShowNamesAndPricesAndOpenTheCard() {
        CategoriesActivity cat = scanPlace1(5);
        click(cat.findViewById(R.id.list_cat), 1);       // First courses
        ProductsListActivity products = next(cat, ProductsListActivity.class);
        assertEquals("First courses", text(products, R.id.txt_cat));
        ListView list = products.findViewById(R.id.list_prod);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Garganelli with peas", rowText(list, 1, R.id.list_prod_row_desc));
        // The price row is compared with Utils.formatCurrency, so the test does not depend on the
        // currency format.
        assertEquals(Utils.formatCurrency(10.5), rowText(list, 1, R.id.list_prod_row_price));

        click(list, 1);
        ProductsActivity card = next(products, ProductsActivity.class);
        assertEquals("Garganelli with peas", text(card, R.id.txt_prod_desc));
    }

    @Test
    public void productCardStepsShowsImageOrSheetAndPreselectsTheDefaultOption() throws Exception {
        // the place's default option of the category is the large portion (second row)
        List<RelOptCatProd> rels = serverData(this, "optCatProd");
        // Option 1002 becomes the mandatory default and 1001 not, so the card must preselect the
        // second row, index 1.
        rels.stream().filter(r -> r.getOptId() == 1001 || r.getOptId() == 1002)
                .forEach(r -> r.setMandDefault((byte) (r.getOptId() == 1002 ? 1 : 0)));
        CategoriesActivity cat = scanPlace1(5);
        click(cat.findViewById(R.id.list_cat), 1);
        ProductsListActivity products = next(cat, ProductsListActivity.class);
        click(products.findViewById(R.id.list_prod), 0);
        ProductsActivity card = next(products, ProductsActivity.class);
        assertEquals("Tagliatelle with ragù", text(card, R.id.txt_prod_desc));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_prod_prev).getVisibility());

        ListView options = card.findViewById(R.id.list_prod_var_obb);
        assertEquals(2, options.getAdapter().getCount());
        assertEquals("Regular portion", rowText(options, 0, R.id.list_row_text));
        assertEquals("", rowText(options, 0, R.id.list_row_price_con));               // no surcharge
        assertEquals("€ 13,00", rowText(options, 1, R.id.list_row_price_con));        // 11,00 + 2,00
        assertEquals(1, ((BaseListAdapter<?>) options.getAdapter()).getSelectedPosition());

        View image = card.findViewById(R.id.prod_image);
        // The image loads in the background; the sheet button then switches to the web view, which
        // must receive some loaded data.
        waitUntil(() -> image.getVisibility() == View.VISIBLE);
        card.findViewById(R.id.btn_prod_image_sel).performClick();
        WebView sheet = card.findViewById(R.id.prod_scheda);
        waitUntil(() -> sheet.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(sheet).getLastLoadDataWithBaseURL().data.length() > 0);

        // The category's second product is its last, so next hides there, and going back to the
        // first must show it again.
        card.findViewById(R.id.btn_prod_next).performClick();
        assertEquals("Garganelli with peas", text(card, R.id.txt_prod_desc));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_prod_next).getVisibility());
        card.findViewById(R.id.btn_prod_prev).performClick();
        assertEquals("Tagliatelle with ragù", text(card, R.id.txt_prod_desc));
    }

    @Test
    public void productWithoutImageOrSheetFallsBackToThePlaceDefaultsThenTheNotFoundText() throws Exception {
        CategoriesActivity cat = scanPlace1(5);
        click(cat.findViewById(R.id.list_cat), 2);       // Drinks: water, then the house wine without files
        ProductsListActivity products = next(cat, ProductsListActivity.class);
        click(products.findViewById(R.id.list_prod), 1);
        ProductsActivity card = next(products, ProductsActivity.class);
        View image = card.findViewById(R.id.prod_image);
        waitUntil(() -> image.getVisibility() == View.VISIBLE);     // the place's default image

        Map<String, byte[]> assets = serverData(this, "assets");
        // With the place's two default sheet assets removed, the sheet has no fallback, so the
        // not-found text shows while the loading view and the image are hidden.
        assets.remove("1/prod/0_en_.eps");
        assets.remove("1/prod/0.epi");
        card.findViewById(R.id.btn_prod_image_sel).performClick();
        View notFound = card.findViewById(R.id.txt_prod_not_found);
        waitUntil(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, card.findViewById(R.id.prod_loading).getVisibility());
        assertEquals(View.INVISIBLE, image.getVisibility());
    }
}
