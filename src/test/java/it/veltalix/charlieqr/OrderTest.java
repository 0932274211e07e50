/*
 * Drives the real screens under Robolectric from a scanned code to a sent order and checks the
 * cart, the totals shown, the dialogs and toasts, what the test server receives and what is stored
 * locally. The card helper walks from the scan through the categories and product list to one
 * product's card by list position and keeps the categories screen for the bell and history
 * buttons. Each click runs the main looper until idle so that posted work is done before the next
 * assertion. Sends that reach the server are awaited through waitUntil on the order screen
 * finishing; the mail place gets a location fix and a mail dialog, and the disclaimer shows only
 * before its first order.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.view.CategoriesActivity;
import it.veltalix.charlieqr.view.OptionsActivity;
import it.veltalix.charlieqr.view.OrderActivity;
import it.veltalix.charlieqr.view.OrderHistoryActivity;
import it.veltalix.charlieqr.view.OrdersHistoryActivity;
import it.veltalix.charlieqr.view.ProductsActivity;
import it.veltalix.charlieqr.view.ProductsListActivity;
import it.veltalix.charlieqr.view.StartActivity;

public class OrderTest extends AppTestCase {

    /**
     * Set by every call to card and read by tap and by tests that come back to the categories
     * list; stays null until card runs.
     */
    private CategoriesActivity categories;

    /** From the scan of (place, table) to the card of the given product of the given category. */
    private ProductsActivity card(int place, int table, int cat, int prod) {
        // Fine location is granted before the scan, as the screens that follow may ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = scan(qr(place, table));
        categories = next(start, CategoriesActivity.class);
        ((ListView) categories.findViewById(R.id.list_cat)).performItemClick(null, cat, 0);
        ProductsListActivity list = next(categories, ProductsListActivity.class);
        ((ListView) list.findViewById(R.id.list_prod)).performItemClick(null, prod, 0);
        return next(list, ProductsActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Idling the main looper after the click runs what the click posted, such as screen updates
     * and dialogs, before the caller asserts.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The categories screen takes taps again a moment after the last one. */
    private void tap(int id) {
        // Five seconds of looper time pass first, and old toasts are cleared so a later waitUntil
        // on a toast sees only the one this tap causes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        ShadowToast.reset();
        click(categories, id);
    }

    /**
     * Presses a button of the most recent dialog, such as DialogInterface.BUTTON_POSITIVE, then
     * idles so its handler has run.
     */
    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Order order() {
        return AppController.getInstance().getOrder();
    }

    /** The cart's lines as "id+opt-optxqty". */
    private static String lines() {
        StringBuilder k = new StringBuilder();
        for (Product p : order().getProducts()) {
            k.append(k.length() > 0 ? ", " : "").append(p.getId());
            if (p.getOptions() != null) p.getOptions().forEach(o -> k.append(o.getAdd() == 1 ? "+" : "-").append(o.getId()));
            k.append('x').append(p.getQta());
        }
        return "[" + k + "]";
    }

    /**
     * Reads the local order rows of one place straight from the store, not through the screens.
     */
    private static List<OrderRecord> kept(int place) {
        return DataController.getInstance(RuntimeEnvironment.getApplication()).listOrders(place);
    }

    /** Scrolls past the first row: its view, of a line without options, comes back for the line that comes into sight. */
    private static void assertLineScrolledIntoSightShowsItsOptionsBelowItsName(ListView list) {
        // One pixel past the first row's height takes it fully out of sight, so its recycled view
        // is handed to the row that enters at the bottom.
        list.scrollListBy(list.getChildAt(0).getHeight() + 1);
        View row = list.getChildAt(list.getChildCount() - 1);
        TextView name = row.findViewById(R.id.ord_list_row_text), var = row.findViewById(R.id.ord_list_row_text_var);
        assertEquals("+Wholemeal dough", var.getText().toString());
        assertEquals(View.VISIBLE, var.getVisibility());
        // The message shows both edges when the options text overlaps the name.
        assertTrue(name.getBottom() + " over " + var.getTop(), name.getBottom() <= var.getTop());
    }

    /**
     * Opens the order screen from the card's cart button and presses send; the caller waits for
     * the screen to finish when the send should succeed.
     */
    private static OrderActivity sendFrom(ProductsActivity card) {
        click(card, R.id.btn_prod_cart);
        OrderActivity o = next(card, OrderActivity.class);
        click(o, R.id.btn_order_send);
        return o;
    }

    @Test
    public void cardAddsAndRemovesWithTheSelectedOption() {
        // The first tap adds one unit with the preselected normal row, 102+1001.
        ProductsActivity card = card(1, 5, 1, 0);          // Tagliatelle 11,00; rows: normal (preselected), large +2
        assertEquals(View.VISIBLE, card.findViewById(R.id.btn_prod_inc).getVisibility());
        click(card, R.id.btn_prod_inc);
        ((ListView) card.findViewById(R.id.list_prod_var_obb)).performItemClick(null, 1, 0);
        click(card, R.id.btn_prod_inc);
        click(card, R.id.btn_prod_inc);
        assertEquals("3", text(card, R.id.txt_prod_count));
        // One normal at 11 plus two large at 11 + 2 each: 11 + 26 = 37.
        assertEquals("€ 37,00", text(card, R.id.txt_prod_price));
        assertEquals("3", text(card, R.id.badge_notification_cart));
        assertEquals("[102+1001x1, 102+1002x2]", lines());
        // Decrements work on the line of the selected option, so two of them take the large line
        // from 2 to 0 and it disappears, leaving the normal line at 11.
        click(card, R.id.btn_prod_dec);
        click(card, R.id.btn_prod_dec);
        assertEquals("[102+1001x1]", lines());
        assertEquals("€ 11,00", text(card, R.id.txt_prod_price));
        assertEquals("1", text(card, R.id.badge_notification_cart));
    }

    @Test
    public void cardHidesTheCartWithoutTableWhereTakeAwayIsOff() {
        // At a place without take-away and with table 0 the card offers no add or remove buttons.
        ProductsActivity card = card(3, 0, 0, 0);          // Bar Centrale: no take-away
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_prod_inc).getVisibility());
        assertEquals(View.INVISIBLE, card.findViewById(R.id.btn_prod_dec).getVisibility());
    }

    @Test
    public void optionsAddFreeVariantsUpToTheMaximumThenTheProduct() {
        ProductsActivity card = card(1, 5, 1, 0);
        click(card, R.id.btn_prod_goto_var);
        // The options screen is opened with the id of the option chosen on the card, 1001 for the
        // preselected normal row.
        Intent intent = shadowOf(card).peekNextStartedActivity();
        assertEquals(1001, intent.getIntExtra("MOID", -1));
        OptionsActivity opts = next(card, OptionsActivity.class);
        ListView list = opts.findViewById(R.id.var_list);
        list.performItemClick(null, 0, 0);                // Parmigiano +0,50
        click(opts, R.id.btn_var_con);
        // Parmigiano is added twice, so the title later shows 11 + 2 × 0.5 = 12.
        click(opts, R.id.btn_var_con);
        list.performItemClick(null, 1, 0);                // Peperoncino
        click(opts, R.id.btn_var_senza);
        assertEquals("Tagliatelle with ragù(€ 12,00)", text(opts, R.id.var_txt_prod));
        list.performItemClick(null, 0, 0);
        // The two Parmigiano and the Peperoncino removal already make three options, so a fourth
        // is refused with a toast.
        click(opts, R.id.btn_var_con);                    // a fourth one: the place allows 3
        assertEquals(opts.getString(R.string.err_no_more_options), ShadowToast.getTextOfLatestToast());
        // Leaving the screen asks whether to add the product with its options; confirming closes
        // it and adds one line holding 1001 followed by the options in the order chosen.
        opts.onBackPressed();
        assertEquals(opts.getString(R.string.msg_confirm_var_add_prod_var), latestAlertText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(opts.isFinishing());
        assertEquals("[102+1001+1003+1003-1004x1]", lines());
    }

    @Test
    public void orderScreenShowsLinesChangesTheSelectedOneAndDeletes() {
        ProductsActivity card = card(1, 5, 1, 0);
        click(card, R.id.btn_prod_inc);
        click(card, R.id.btn_prod_inc);
        click(card, R.id.btn_prod_cart);
        OrderActivity o = next(card, OrderActivity.class);
        // Two units of Tagliatelle at 11 make the 22 in the header.
        assertEquals("Tavolo: 5 - Totale: € 22,00", text(o, R.id.txt_tav_tot));
        ListView lines = o.findViewById(R.id.list_order);
        assertEquals(1, lines.getCount());
        click(o, R.id.btn_order_inc);                     // nothing selected: no change
        lines.performItemClick(null, 0, 0);
        // With row 0 selected, + and - change that line by one unit: 3 × 11 = 33, then two
        // decrements give 1 × 11 = 11.
        click(o, R.id.btn_order_inc);
        assertEquals("Tavolo: 5 - Totale: € 33,00", text(o, R.id.txt_tav_tot));
        click(o, R.id.btn_order_dec);
        click(o, R.id.btn_order_dec);
        assertEquals("Tavolo: 5 - Totale: € 11,00", text(o, R.id.txt_tav_tot));
        // Delete asks for confirmation; confirming empties the cart and closes the order screen.
        click(o, R.id.btn_order_delete);
        assertEquals(o.getString(R.string.msg_confirm_delete), latestAlertText());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(o.isFinishing());
        assertTrue(order().getProducts().isEmpty());
    }

    /** The card at the Osteria (kind "mail"), table 30: not a take-away table; the phone's GPS by the place. */
    private ProductsActivity cardAtAMailPlace() {
        // GPS is enabled before the scan and a fix is given after the card opens, for the screens
        // that follow that need a position.
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ProductsActivity card = card(1, 30, 0, 0);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.35);
        here.setLongitude(11.71);
        shadowOf(lm).simulateLocation(here);
        return card;
    }

    /** The first order at a "mail" place: the guest types the mail, then accepts the disclaimer. */
    private static void sendFirstWithMail(ProductsActivity card) {
        OrderActivity o = sendFrom(card);
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) mail.findViewById(R.id.dialog_edittext)).setText("ada@example.com");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(latestAlertText().contains("staff will confirm") || latestAlertText().contains("personale di sala"));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(o::isFinishing);
    }

    @Test
    public void sendWithMailAsksTheDisclaimerOnceAndKeepsTheOrder() {
        ProductsActivity card = cardAtAMailPlace();
        click(card, R.id.btn_prod_inc);
        sendFirstWithMail(card);
        // After a successful send the toast names the order number, the local row is marked SENT
        // with that number, the cart is emptied and the server receives the typed mail.
        assertEquals("Ordine n. 1 inviato", ShadowToast.getTextOfLatestToast());
        assertEquals("SENT", kept(1).get(0).getStatus().toString());
        assertEquals(1, kept(1).get(0).getOrderNumber());
        assertTrue(order().getProducts().isEmpty());
        assertEquals("ada@example.com", server.orders().get(0).get("mail"));

        // the next order: the mail is offered again, no disclaimer
        click(card, R.id.btn_prod_inc);
        OrderActivity o = sendFrom(card);
        AlertDialog mail = ShadowAlertDialog.getLatestAlertDialog();
        // The mail dialog comes back filled with the last mail, and a single confirmation is
        // enough since the disclaimer is not asked again.
        assertEquals("ada@example.com", ((EditText) mail.findViewById(R.id.dialog_edittext)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        waitUntil(o::isFinishing);
        assertEquals(2, server.orders().size());
    }

    @Test
    public void sendWithKindNoneUsesThePlaceMail() {
        // At the Pizzeria no dialog appears; the server gets the place's own mail and table 30.
        ProductsActivity card = card(2, 30, 0, 0);         // Pizzeria (kind "none")
        click(card, R.id.btn_prod_inc);
        OrderActivity o = sendFrom(card);
        waitUntil(o::isFinishing);
        Map<String, Object> sent = server.orders().get(0);
        assertEquals("pizzeria@ilforno.example", sent.get("mail"));
        assertEquals(30, sent.get("tavNum"));
        assertEquals("SENT", kept(2).get(0).getStatus().toString());
    }

    @Test
    public void refusedOrderShowsTheErrorAndStaysUnsent() throws Exception {
        ProductsActivity card = card(2, 30, 0, 0);
        click(card, R.id.btn_prod_inc);
        // Per the comment, this request makes the test server forget product 201, so the send
        // fails.
        new URL(server.getBaseUrl() + "menumanager/locale/2/prod/201").openStream().close();  // the server forgets it
        OrderActivity o = sendFrom(card);
        String error = o.getString(R.string.err_server_parse);
        // The parse error shows in an alert, the order screen stays open, the local row stays
        // UNSENT and the cart keeps its line.
        waitUntil(() -> latestAlertText() != null && latestAlertText().contains(error));
        assertFalse(o.isFinishing());
        assertEquals("UNSENT", kept(2).get(0).getStatus().toString());
        assertEquals(1, order().getProducts().size());
    }

    @Test
    public void emptyOrderAndOrderUnderTheMinimumAreNotSent() {
        ProductsActivity card = card(1, 5, 2, 0);          // table 5 is a take-away table; water 1,50
        click(card, R.id.btn_prod_cart);
        OrderActivity o = next(card, OrderActivity.class);
        // An empty cart is rejected with a toast before anything is sent.
        click(o, R.id.btn_order_send);
        assertEquals(o.getString(R.string.msg_ord_empty), ShadowToast.getTextOfLatestToast());
        // The card is still alive under the order screen, so one water at 1.50 is added there; the
        // order stays below the minimum and the alert quotes € 10,00, so the server still has no
        // order.
        click(card, R.id.btn_prod_inc);
        click(o, R.id.btn_order_send);
        assertTrue(latestAlertText(), latestAlertText().contains("€ 10,00"));
        assertTrue(server.orders().isEmpty());
    }

    @Test
    public void bellCallsTheWaiterAndKeepsTheCart() {
        ProductsActivity card = card(2, 30, 0, 0);
        click(card, R.id.btn_prod_inc);
        assertEquals(View.VISIBLE, categories.findViewById(R.id.btn_cat_bell).getVisibility());
        tap(R.id.btn_cat_bell);
        // The bell sends a call that the server counts as an order, so the toast reads order 1;
        // its first product has id 299 and the guest's cart is not touched.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ordine n. 1 inviato", ShadowToast.getTextOfLatestToast());
        Map<String, Object> call = server.orders().get(0);
        assertEquals(30, call.get("tavNum"));
        assertEquals(299, ((Map<?, ?>) ((List<?>) call.get("products")).get(0)).get("id"));
        assertEquals("[201+2001x1]", lines());
    }

    @Test
    public void bellAtAMailPlaceCallsWithTheMailTheGuestGave() {
        ProductsActivity card = cardAtAMailPlace();
        // With no mail known yet at this place the bell shows err_ord_no_mail and sends nothing.
        tap(R.id.btn_cat_bell);                            // no mail known yet
        waitUntil(() -> categories.getString(R.string.err_ord_no_mail).equals(latestAlertText()));
        assertTrue(server.orders().isEmpty());

        click(card, R.id.btn_prod_inc);
        sendFirstWithMail(card);
        click(card, R.id.btn_prod_inc);
        tap(R.id.btn_cat_bell);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The bell now uses the mail given with the first order and takes the next order number,
        // 2; its product has id 199 and the cart keeps its 101 line.
        assertEquals("Ordine n. 2 inviato", ShadowToast.getTextOfLatestToast());
        Map<String, Object> call = server.orders().get(1);
        assertEquals("ada@example.com", call.get("mail"));
        assertEquals(199, ((Map<?, ?>) ((List<?>) call.get("products")).get(0)).get("id"));
        assertEquals("[101x1]", lines());
    }

    @Test
    public void historyListsNewestFirstAndRebuildsAnOrder() throws Exception {
        ProductsActivity card = card(2, 30, 0, 0);
        click(card, R.id.btn_prod_inc);
        waitUntil(sendFrom(card)::isFinishing);
        ((ListView) card.findViewById(R.id.list_prod_var_obb)).performItemClick(null, 1, 0);
        click(card, R.id.btn_prod_inc);
        click(card, R.id.btn_prod_inc);
        waitUntil(sendFrom(card)::isFinishing);

        tap(R.id.btn_cat_history);
        OrdersHistoryActivity his = next(categories, OrdersHistoryActivity.class);
        ListView rows = his.findViewById(R.id.list_his_ords);
        assertEquals(2, rows.getCount());
        // Row 0 is the newest order, #2, with its total, sent status and the first 19 characters
        // of its stored send date, the largest in the store.
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("€ 14,00", ((TextView) newest.findViewById(R.id.ords_his_list_row_amount)).getText().toString());
        assertEquals("#2", ((TextView) newest.findViewById(R.id.ord_list_row_text_num)).getText().toString());
        assertEquals(his.getString(R.string.lbl_ord_status_sent),
                ((TextView) newest.findViewById(R.id.ord_list_row_lbl_status)).getText().toString());
        String sent = DataController.getInstance(his).listOrders(2).stream().map(OrderRecord::getSendDate).max(String::compareTo).get();
        assertEquals(sent.substring(0, 19), ((TextView) newest.findViewById(R.id.ord_list_row_text_date)).getText().toString());
        // Opening a history row rebuilds that order: one line, table 30 and the same total.
        rows.performItemClick(null, 0, 0);
        OrderHistoryActivity detail = next(his, OrderHistoryActivity.class);
        ListView lines = detail.findViewById(R.id.list_his_order);
        assertEquals(1, lines.getCount());
        assertEquals("Tavolo: 30 - Totale: € 14,00", text(detail, R.id.txt_his_tav_tot));
    }

    @Test
    public void longOrderScrolledShowsEachLinesOptionsHereAndInTheHistory() {
        // One beer without options goes into the cart, then the flow goes back to category 0 for a
        // second product.
        click(card(2, 30, 1, 0), R.id.btn_prod_inc);      // beer: no option
        ((ListView) categories.findViewById(R.id.list_cat)).performItemClick(null, 0, 0);
        ProductsListActivity list = next(categories, ProductsListActivity.class);
        ((ListView) list.findViewById(R.id.list_prod)).performItemClick(null, 1, 0);
        ProductsActivity card = next(list, ProductsActivity.class);
        click(card, R.id.btn_prod_inc);
        // Prev and next move the card to the neighbouring products; each new line is added at the
        // end, which gives the five lines checked below.
        click(card, R.id.btn_prod_prev);
        click(card, R.id.btn_prod_inc);
        ((ListView) card.findViewById(R.id.list_prod_var_obb)).performItemClick(null, 1, 0);
        click(card, R.id.btn_prod_inc);
        click(card, R.id.btn_prod_next);
        ((ListView) card.findViewById(R.id.list_prod_var_obb)).performItemClick(null, 1, 0);
        click(card, R.id.btn_prod_inc);
        assertEquals("[204x1, 202+2001x1, 201+2001x1, 201+2002x1, 202+2002x1]", lines());
        OrderActivity o = sendFrom(card);
        // The order screen is checked right after send is pressed, before it finishes; the history
        // detail is then checked the same way.
        assertLineScrolledIntoSightShowsItsOptionsBelowItsName(o.findViewById(R.id.list_order));
        waitUntil(o::isFinishing);

        tap(R.id.btn_cat_history);
        OrdersHistoryActivity his = next(categories, OrdersHistoryActivity.class);
        ((ListView) his.findViewById(R.id.list_his_ords)).performItemClick(null, 0, 0);
        OrderHistoryActivity detail = next(his, OrderHistoryActivity.class);
        assertLineScrolledIntoSightShowsItsOptionsBelowItsName(detail.findViewById(R.id.list_his_order));
    }
}
