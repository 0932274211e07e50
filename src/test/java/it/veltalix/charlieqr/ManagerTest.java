/*
 * Drives the manager's side of the app under Robolectric: logging in to a place from the account
 * screen that a long press on the places screen opens, editing, adding and removing products, and
 * setting a product photo from the camera or the gallery. It also checks which product screens
 * show the tools and which message each server status brings. The placesScreen field holds the
 * controller that placesScreen() builds, and account and login pause, stop, restart and resume it
 * as Android would, so every test calls placesScreen() first. Results are read from toasts and
 * alerts, and product changes are checked by reloading the place with a new scan.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.view.AccountActivity;
import it.veltalix.charlieqr.view.CategoriesActivity;
import it.veltalix.charlieqr.view.PlacesActivity;
import it.veltalix.charlieqr.view.ProdEditActivity;
import it.veltalix.charlieqr.view.ProductsActivity;
import it.veltalix.charlieqr.view.ProductsListActivity;
import it.veltalix.charlieqr.view.StartActivity;

public class ManagerTest extends AppTestCase {

    /**
     * The exact toast text after a successful product operation, compared whole.
     */
    private static final String DONE = "Operazione eseguita, ricaricare il locale";

    /**
     * Set only by placesScreen(). account and login dereference it, so they need placesScreen() to
     * have run.
     */
    private ActivityController<PlacesActivity> placesScreen;

    /** Scans place 1 (its group's places are kept too), then opens the places screen from a new start. */
    private PlacesActivity placesScreen() {
        // Scanning place 1 stores the three places of its group, which the places list later
        // shows.
        CategoriesActivity cats = started(scan(qr(1, 5)), CategoriesActivity.class);
        waitUntil(() -> DataController.getInstance(cats).listPlaces().size() == 3);
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.btn_start_places).performClick();
        // Built through a controller rather than next, so account and login can drive its
        // lifecycle.
        placesScreen = Robolectric.buildActivity(PlacesActivity.class, nextIntent(start, PlacesActivity.class)).setup();
        return placesScreen.get();
    }

    /** Waits for the activity the given one starts, past other apps' intents (settings, scanner). */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            // Drains every started intent and keeps the last one of the wanted type. All others
            // are dropped, including any that came after the match.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        // Launched with the found intent, so the new activity sees its extras.
        return launch(type, found[0]);
    }

    /** Long press on the login button, then the account screen with the place (by name), user and password. */
    private AccountActivity account(String place, String user, String pwd) {
        PlacesActivity places = placesScreen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // the screen's click guard
        places.findViewById(R.id.btn_places_login).performLongClick();
        // The places screen is paused, then stopped around the new screen, in the order Android
        // uses.
        placesScreen.pause();
        AccountActivity account = next(places, AccountActivity.class);
        placesScreen.stop();
        Spinner spinner = account.findViewById(R.id.account_spin_place);
        // Selects the entry whose text equals place. With no match, the selection is left as it
        // was.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(place)) {
                spinner.setSelection(i);
            }
        }
        // Idling delivers the selection before the user and password are typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) account.findViewById(R.id.account_edt_user)).setText(user);
        ((EditText) account.findViewById(R.id.account_edt_pwd)).setText(pwd);
        return account;
    }

    /** Clicks and waits for the toast the click leads to. */
    private static String toast(View button) {
        // Reset first so a toast from an earlier step cannot end the wait.
        ShadowToast.reset();
        button.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in (or out) on the account screen, then back to the places screen, resumed as Android does. */
    private String login(String place, String user, String pwd) {
        AccountActivity account = account(place, user, pwd);
        String toast = toast(account.findViewById(R.id.account_btn_login_logout));
        // Back finishes the account screen. Restart then resume gives the places screen the calls
        // Android makes when returning to it.
        account.onBackPressed();
        assertTrue(account.isFinishing());
        placesScreen.restart().resume();
        return toast;
    }

    /** From the places screen: the place (list position), the category and product (positions), the card. */
    private static ProductsActivity card(PlacesActivity places, int place, int cat, int prod) {
        // The list click starts the categories screen, which started takes past any other intents.
        shadowOf((ListView) places.findViewById(R.id.list_places)).performItemClick(place);
        ProductsListActivity prods = products(started(places, CategoriesActivity.class), cat);
        shadowOf((ListView) prods.findViewById(R.id.list_prod)).performItemClick(prod);
        return next(prods, ProductsActivity.class);
    }

    private static ProductsListActivity products(CategoriesActivity cats, int cat) {
        ListView list = cats.findViewById(R.id.list_cat);
        // The categories fill asynchronously, so it waits until the position exists.
        waitUntil(() -> list.getCount() > cat);
        shadowOf(list).performItemClick(cat);
        return next(cats, ProductsListActivity.class);
    }

    /** The products of a category after reloading the place with a new scan. */
    private List<String> reloadedMenu(int cat) {
        // A new scan of place 1 reloads the menu, so the list reflects the saved changes.
        ListView list = products(started(scan(qr(1, 5)), CategoriesActivity.class), cat).findViewById(R.id.list_prod);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Menu m = (Menu) list.getItemAtPosition(i);
            // Each entry is the product's text plus its price as a double, for example
            // "Tagliatelle al tartufo 14.0".
            out.add(m + " " + m.getPrice());
        }
        return out;
    }

    private static String edit(ProdEditActivity edit, String descr, String price, int button) {
        ((EditText) edit.findViewById(R.id.edt_prod_edit_desc)).setText(descr);
        ((EditText) edit.findViewById(R.id.edt_prod_edit_price)).setText(price);
        // The button sends the two texts, and its toast is the outcome.
        return toast(edit.findViewById(button));
    }

    @Test
    public void managerLogsInToAKeptPlaceAndOut() {
        PlacesActivity places = placesScreen();
        AccountActivity account = account("Osteria del Ponte", "gestore1", "ponte2024");
        Spinner spinner = account.findViewById(R.id.account_spin_place);
        // The spinner holds one none entry plus the three stored places.
        assertEquals(4, spinner.getCount());
        assertEquals(account.getString(R.string.txt_login_place_none), spinner.getItemAtPosition(0).toString());
        View button = account.findViewById(R.id.account_btn_login_logout);
        assertEquals(account.getString(R.string.msg_login_done), toast(button));
        // After login the session carries id 1, the label names the user, and the same button now
        // reads logout.
        assertEquals(1, AppController.getInstance().getSession().getId());
        assertEquals(account.getString(R.string.txt_login_with) + "gestore1",
                ((TextView) account.findViewById(R.id.account_txt_desc)).getText().toString());
        assertEquals(account.getString(R.string.btn_logout), ((TextView) button).getText().toString());

        // Pressed again, the button logs out, clearing the session and the label.
        assertEquals(account.getString(R.string.msg_logout_done), toast(button));
        assertNull(AppController.getInstance().getSession());
        assertEquals(account.getString(R.string.btn_login), ((TextView) button).getText().toString());
        assertEquals("", ((TextView) account.findViewById(R.id.account_txt_desc)).getText().toString());
    }

    @Test
    public void loginRefusedOrWithoutPlaceShowsItsMessage() {
        PlacesActivity places = placesScreen();
        // Credentials for one place fail on another, and the refusal text ends with that place's
        // name.
        assertEquals(places.getString(R.string.err_login) + "Pizzeria Il Forno",
                login("Pizzeria Il Forno", "gestore1", "ponte2024"));
        assertEquals(places.getString(R.string.err_login) + "Osteria del Ponte",
                login("Osteria del Ponte", "gestore1", "sbagliata"));
        assertNull(AppController.getInstance().getSession());

        // A place text matching no entry leaves the selection as it is, and login is refused with
        // an alert instead of a toast.
        AccountActivity account = account("-", "gestore1", "ponte2024");
        account.findViewById(R.id.account_btn_login_logout).performClick();
        assertEquals(account.getString(R.string.msg_login_no_place), latestAlertText());
        assertNull(AppController.getInstance().getSession());
    }

    @Test
    public void managerAddsChangesAndRemovesProducts() {
        PlacesActivity places = placesScreen();
        login("Osteria del Ponte", "gestore1", "ponte2024");
        ProductsActivity card = card(places, 0, 1, 0);   // Primi piatti: Tagliatelle al ragù
        card.findViewById(R.id.btn_prod_edit).performClick();
        ProdEditActivity edit = next(card, ProdEditActivity.class);
        // The current price is shown with the currency sign and comma decimals.
        assertEquals("€ 11,00", ((TextView) edit.findViewById(R.id.txt_prod_edit_price_current)).getText().toString());

        // The new button adds a product from the typed texts. Save then changes the product this
        // edit screen was opened for.
        assertEquals(DONE, edit(edit, "Strozzapreti al sugo", "12.5", R.id.btn_prod_edit_new));
        assertEquals(DONE, edit(edit, "Tagliatelle al tartufo", "14", R.id.btn_prod_edit_save));
        ProductsActivity other = card(places, 0, 1, 1);
        other.findViewById(R.id.btn_prod_edit).performClick();
        // The second product of the same category is deleted from its own edit screen.
        assertEquals(DONE, toast(next(other, ProdEditActivity.class).findViewById(R.id.btn_prod_edit_delete)));

        List<String> menu = reloadedMenu(1);
        // Two entries remain: the changed product and the new one.
        assertEquals(2, menu.size());
        assertTrue(menu.toString(), menu.contains("Tagliatelle al tartufo 14.0"));
        assertTrue(menu.toString(), menu.contains("Strozzapreti al sugo 12.5"));
    }

    private static byte[] png(int color) {
        // An 8×8 image of one colour, encoded as PNG bytes.
        Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The card's camera button, then the dialog's button: the intent the card starts for its result. */
    private static IntentForResult photoFrom(ProductsActivity card, int button) {
        // The camera button opens a choice dialog. The positive button leads to the camera and the
        // neutral one to the gallery.
        card.findViewById(R.id.btn_prod_camera).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the intent the card started for its result, together with its request code.
        return shadowOf(card).getNextStartedActivityForResult();
    }

    private static int shownColor(ProductsActivity card) {
        ImageView image = card.findViewById(R.id.prod_image);
        // 0 stands for no image shown yet. A drawn bitmap is read at its centre pixel.
        if (image.getVisibility() != View.VISIBLE || !(image.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bmp = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    private static boolean near(int color, int expected) {
        // A tolerance of 40 per channel absorbs drift from decoding and scaling, and the alpha
        // must be fully opaque.
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40 && Color.alpha(color) == 255;
    }

    @Test
    public void managerTakesOrPicksTheProductPhoto() throws Exception {
        PlacesActivity places = placesScreen();
        login("Osteria del Ponte", "gestore1", "ponte2024");
        ProductsActivity card = card(places, 0, 0, 0);   // Antipasti: Tagliere di salumi
        // Waits until the product's stored image is shown.
        waitUntil(() -> shownColor(card) != 0);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // A fake camera app is registered so the capture intent resolves and the card starts it.
        shadowOf(card.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        IntentForResult shot = photoFrom(card, DialogInterface.BUTTON_POSITIVE);
        // Capture uses request 100 and hands the camera a content URI from the app's file
        // provider.
        assertEquals(100, shot.requestCode);
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("it.veltalix.charlieqr.android.fileprovider", target.getAuthority());
        // The test writes the photo itself into the file the app pointed the camera at.
        try (FileOutputStream out = new FileOutputStream(DataController.getInstance(card).getPhotoFile())) {
            out.write(png(Color.GREEN));
        }
        shadowOf(card).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> near(shownColor(card), Color.GREEN));

        IntentForResult pick = photoFrom(card, DialogInterface.BUTTON_NEUTRAL);
        // Picking uses request 101. The card then reads the image through the content resolver
        // from the returned URI.
        assertEquals(101, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(card.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(Color.BLUE)));
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(() -> near(shownColor(card), Color.BLUE));
    }
    private static int tools(ProductsActivity card) {
        int camera = card.findViewById(R.id.btn_prod_camera).getVisibility();
        // The camera and edit buttons must always share visibility, and a mismatch fails here.
        assertEquals(camera, card.findViewById(R.id.btn_prod_edit).getVisibility());
        return camera;
    }

    @Test
    public void onlyThisPlacesManagerSeesTheToolsUntilTheLogout() {
        PlacesActivity places = placesScreen();
        // Without a manager session the tools are hidden.
        assertEquals(View.INVISIBLE, tools(card(places, 0, 0, 0)));
        login("Osteria del Ponte", "gestore1", "ponte2024");
        assertEquals(View.VISIBLE, tools(card(places, 0, 0, 0)));
        assertEquals(View.INVISIBLE, tools(card(places, 1, 0, 0)));    // Pizzeria Il Forno
        // Pressed while logged in, the same button logs out whatever the fields hold.
        assertEquals(places.getString(R.string.msg_logout_done), login("Osteria del Ponte", "", ""));
        assertEquals(View.INVISIBLE, tools(card(places, 0, 0, 0)));
    }

    @Test
    public void serverStatusesShowTheirMessages() {
        PlacesActivity places = placesScreen();
        login("Osteria del Ponte", "gestore1", "ponte2024");
        ProductsActivity card = card(places, 0, 0, 0);
        card.findViewById(R.id.btn_prod_edit).performClick();
        ProdEditActivity edit = next(card, ProdEditActivity.class);
        View delete = edit.findViewById(R.id.btn_prod_edit_delete);
        // Failure toasts are this prefix plus the message for the status.
        String error = edit.getString(R.string.error) + ": ";
        assertEquals(DONE, toast(delete));                                                    // 200
        assertEquals(error + edit.getString(R.string.err_server_general), toast(delete));   // 500: no such product
        assertEquals(error + edit.getString(R.string.err_server_mapping),                    // 503
                edit(edit, "Tagliere misto", "8", R.id.btn_prod_edit_save));
        // An empty description on new gives the toast "errore".
        assertEquals("errore", edit(edit, "", "8", R.id.btn_prod_edit_new));

        IntentForResult pick = photoFrom(card, DialogInterface.BUTTON_NEUTRAL);
        ShadowToast.reset();
        // A cancelled pick with no data shows the read-error toast at once.
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(card.getString(R.string.err_camera_rw_image_data), ShadowToast.getTextOfLatestToast());
        pick = photoFrom(card, DialogInterface.BUTTON_NEUTRAL);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(card.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(Color.BLUE)));
        shadowOf(card).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked photo's failure is reported in an alert, and the card also shows the
        // not-found label.
        waitUntil(() -> card.getString(R.string.err_server_sql).equals(latestAlertText()));      // 501
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_prod_not_found).getVisibility());
    }
}
