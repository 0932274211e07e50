/*
 * Drives the customer screens under Robolectric from the start screen through login, sign-up,
 * verification, password reset and the full take-away, delivery and Facebook order paths. It
 * checks alerts, saved user data and what the test server receives. The private helpers at the
 * bottom stand in for Android's navigation: nextOf and follow take the activity a scan or click
 * started, and back feeds a finished child's result to its parent, so each test must call them in
 * the order the screens open. AppController is a singleton, so the session and server URL set by
 * one step carry into the next, and a test that moves the URL restores it.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.OrderRecord.OrderStatus;
import it.veltalix.charlieqr.util.Utils;
import it.veltalix.charlieqr.view.CategoriesActivity;
import it.veltalix.charlieqr.view.CustomerForgotPasswordActivity;
import it.veltalix.charlieqr.view.CustomerLoginActivity;
import it.veltalix.charlieqr.view.CustomerLoginVerificationActivity;
import it.veltalix.charlieqr.view.CustomerNewLoginActivity;
import it.veltalix.charlieqr.view.DeliveryDataActivity;
import it.veltalix.charlieqr.view.FacebookActivity;
import it.veltalix.charlieqr.view.OrderActivity;
import it.veltalix.charlieqr.view.PlacesActivity;
import it.veltalix.charlieqr.view.ProductsActivity;
import it.veltalix.charlieqr.view.ProductsListActivity;
import it.veltalix.charlieqr.view.StartActivity;
import it.veltalix.charlieqr.view.TakeAwayDataActivity;

public class CustomerTest extends AppTestCase {

    /**
     * MAIL and PWD are the only account the helpers register. Facebook tokens carry the same MAIL,
     * so orders made with either login show it.
     */
    private static final String MAIL = "anna.rossi@example.it";
    private static final String PWD = "segreta1";

    @Test
    public void loginFromThePlacesScreenReportsEachFailureAndRemembersThePassword() throws Exception {
        // The account is verified, so a good login ends with status 1 rather than at the
        // verification screen.
        account(true);
        CustomerLoginActivity login = loginFromPlaces();
        // With both fields empty the screen checks locally: both error icons and the missing-data
        // text appear without an alert.
        login(login, "", "");
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_cusl_err_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_cusl_err_pwd).getVisibility());
        assertEquals(login.getString(R.string.msg_cusl_access_missing), text(login, R.id.txt_cusl_err_desc));

        // Each outcome has its own alert: unknown mail, wrong password, a URL path the server does
        // not serve, and an address nothing answers on.
        login(login, "nessuno@example.it", PWD);
        alert(login.getString(R.string.err_cusl_not_found));
        login(login, MAIL, "sbagliata");
        alert(login.getString(R.string.err_cusl_access_denied));
        AppController.getInstance().setServerUrl(server.getBaseUrl() + "altrove/");
        login(login, MAIL, PWD);
        alert(login.getString(R.string.err_cusl_server_error));
        AppController.getInstance().setServerUrl("http://127.0.0.1:1/");
        login(login, MAIL, PWD);
        alert(login.getString(R.string.err_cusl_data_error));
        // The URL is restored so the remaining logins reach the test server again.
        AppController.getInstance().setServerUrl(server.getBaseUrl());

        // With the box checked, a good login stores the password under "account_pwd" in encrypted
        // form, as the asserts below prove by decrypting it.
        login.<CheckBox>findViewById(R.id.chk_cusl_save_pwd).setChecked(true);
        login(login, MAIL, PWD);
        // The login runs off the main thread, so the test waits for the screen to finish itself
        // with RESULT_OK.
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String kept = AppController.getInstance().readUserData(login).get("account_pwd");
        assertNotEquals(PWD, kept);
        assertEquals(PWD, Utils.decryptWithDefaultKey(kept));
        // Reopening the login fills both fields from the stored data, with the password decrypted.
        CustomerLoginActivity again = loginFromPlaces();
        assertEquals(MAIL, text(again, R.id.edt_cusl_mail));
        assertEquals(PWD, text(again, R.id.edt_cusl_pwd));
        // A failed later login only shows the denial and leaves the session from the good login in
        // place.
        login(again, MAIL, "sbagliata");
        alert(login.getString(R.string.err_cusl_access_denied));
        assertEquals(1, AppController.getInstance().getCustomer().getLoginStatus());   // still logged in
    }

    @Test
    public void signUpChecksItsFieldsAddsTheAccountAndOpensTheVerification() {
        CustomerNewLoginActivity signUp = follow(loginFromPlaces(), R.id.btn_cusl_new, CustomerNewLoginActivity.class);
        // signUp blanks every field when the mail is empty, so this case is a wholly empty form.
        signUp(signUp, "", "", "", "", R.string.msg_cusl_access_missing);
        signUp(signUp, MAIL, "altra@example.it", PWD, PWD, R.string.err_cusnl_mail_mismatch);
        signUp(signUp, MAIL, MAIL, PWD, "diversa", R.string.err_cusnl_pwd_mismatch);
        // 0 means no alert is expected. Success opens the verification screen instead.
        signUp(signUp, MAIL, MAIL, PWD, PWD, 0);
        next(signUp, CustomerLoginVerificationActivity.class);
        // The server issued a six-character code for the new account.
        assertEquals(6, server.lastVerificationCode(MAIL).length());
        // The same mail a second time is refused as already present.
        signUp(signUp, MAIL, MAIL, PWD, PWD, R.string.err_cusl_found);
        assertEquals(0, AppController.getInstance().getCustomer().getLoginStatus());   // the account just added
    }

    @Test
    public void unverifiedLoginGoesToTheVerificationWhichChecksTheCodeAndSendsANewOne() throws Exception {
        account(false);
        CustomerLoginActivity login = loginFromPlaces();
        login(login, MAIL, PWD);
        // An unverified login gets status 0 and starts the verification screen asynchronously, so
        // the test waits for that intent.
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CustomerLoginVerificationActivity verify = next(login, CustomerLoginVerificationActivity.class);
        // The test types whichever of two codes differs from the one issued, so the first try is
        // always wrong.
        type(verify, R.id.edt_cusnlv_code, "000000".equals(server.lastVerificationCode(MAIL)) ? "111111" : "000000");
        click(verify, R.id.btn_cusnlv_verify);
        alert(verify.getString(R.string.err_cusnlv_wrong_code));
        // Asking for a new code replaces the issued one, so the code typed next must be read after
        // this click.
        click(verify, R.id.btn_cusnlv_new_code);
        alert(verify.getString(R.string.msg_cusnlv_sent_code));
        type(verify, R.id.edt_cusnlv_code, server.lastVerificationCode(MAIL));
        click(verify, R.id.btn_cusnlv_verify);
        waitUntil(verify::isFinishing);
        // Feeding the verification's result back makes the login screen finish as well, with
        // RESULT_OK.
        back(login, verify);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The server now treats the account as verified.
        assertEquals(1, AppController.getInstance().loginCustomer(MAIL, PWD).getLoginStatus());
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownMails() throws Exception {
        account(true);
        CustomerForgotPasswordActivity forgot = follow(loginFromPlaces(), R.id.btn_cusl_forgot, CustomerForgotPasswordActivity.class);
        // Each row pairs a typed mail with the name of the string resource its alert must contain,
        // resolved through getIdentifier.
        for (String[] c : new String[][] {{"", "msg_cusl_access_missing"}, {"nessuno@example.it", "err_cusl_not_found"},
                {MAIL, "msg_cusfp_request_ok"}}) {
            type(forgot, R.id.edt_cusfp_mail, c[0]);
            click(forgot, R.id.btn_cusfp_send);
            alert(forgot.getString(forgot.getResources().getIdentifier(c[1], "string", forgot.getPackageName())));
        }
    }

    @Test
    public void deliveryOrderWithoutTableGoesThroughLoginDataAddressPayChoiceAndIsSent() throws Exception {
        account(true);
        OrderActivity order = cart(2, 0, 2);    // 2 x 6.00: over the minimum 8, delivery fee 2 up to 15
        // There is no session yet, so sending the order opens the login screen first.
        click(order, R.id.btn_order_send);
        CustomerLoginActivity login = next(order, CustomerLoginActivity.class);
        login(login, MAIL, PWD);
        waitUntil(login::isFinishing);
        // Returning the login result makes the order screen open the take-away data screen.
        back(order, login);

        TakeAwayDataActivity data = next(order, TakeAwayDataActivity.class);
        Spinner dates = data.findViewById(R.id.take_away_spin_date);
        Spinner times = data.findViewById(R.id.take_away_spin_time);
        Spinner modes = data.findViewById(R.id.take_away_spin_mode);
        // The spinners fill asynchronously, and the test waits for 7 dates, 5 times and 2 modes.
        waitUntil(() -> dates.getCount() == 7 && times.getCount() == 5 && modes.getCount() == 2);
        // Mode 1 is delivery, and its label carries the fee of 2 for the 12.00 cart.
        assertTrue(modes.getAdapter().getItem(1).toString().contains(Utils.formatCurrency(2)));
        select(modes, 1);
        // Time position 1 is the slot that later comes back as "19:30".
        select(times, 1);
        click(data, R.id.take_away_btn_ok);

        DeliveryDataActivity address = next(data, DeliveryDataActivity.class);
        // Empty address fields give the missing-data alert and keep the screen open.
        click(address, R.id.pay_info_delivery_btn_ok);
        alert(address.getString(R.string.err_ta_data_missing));
        // The street is typed as "Via Apia". The screen then offers the nearest known address,
        // which the positive button accepts.
        type(address, R.id.pay_info_edt_delivery_addr, "Via Apia");
        type(address, R.id.pay_info_edt_delivery_addr_nc, "5");
        type(address, R.id.pay_info_edt_delivery_addr_city, "Imola");
        type(address, R.id.pay_info_edt_delivery_addr_prov, "BO");
        type(address, R.id.pay_info_edt_delivery_addr_doorbell, "Rossi");
        click(address, R.id.pay_info_delivery_btn_ok);
        alert("(C) Via Appia, 5, Imola, BO");    // the nearest known address to the phone
        button(DialogInterface.BUTTON_POSITIVE);
        // Once the address screen has finished, its result lets the data screen finish with date,
        // time, mode and cost extras.
        back(data, address);

        waitUntil(data::isFinishing);
        Intent result = shadowOf(data).getResultIntent();
        // The date spinner was left at today.
        assertEquals(LocalDate.now().toString(), result.getStringExtra(TakeAwayDataActivity.TA_EXTRA_DATE));
        assertEquals("19:30", result.getStringExtra(TakeAwayDataActivity.TA_EXTRA_TIME));
        assertTrue(result.getBooleanExtra(TakeAwayDataActivity.TA_EXTRA_IS_DELIVERY, false));
        assertEquals(2.0, result.getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0), 0.001);
        back(order, data);

        // Handing the data result back makes the order screen ask how to pay.
        alert(order.getString(R.string.pay_selection));
        button(DialogInterface.BUTTON_NEGATIVE);   // pay on delivery
        alert(order.getString(R.string.msg_ord_confirm_fee_delivery));
        // The confirmation repeats the corrected address in the "street, number - city(PROV)"
        // form.
        assertTrue(latestAlertText().contains("Via Appia, 5 - Imola(BO)"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (rows(2).isEmpty()) {    // one task at a time: before the server's answer
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The row is saved as UNPAID first and marked SENT only once the server has accepted the
        // order.
        assertEquals(OrderStatus.UNPAID, rows(2).get(0).getStatus());
        waitUntil(() -> rows(2).get(0).getStatus() == OrderStatus.SENT);

        // The server got the mail, time, delivery flag and cost, plus the full address with the
        // doorbell appended after "Campanello:".
        Map<String, Object> sent = server.orders().get(0);
        assertEquals(MAIL, sent.get("mail"));
        assertEquals("19:30", sent.get("takeAwayTime"));
        assertEquals(Boolean.TRUE, sent.get("delivery"));
        assertEquals(2.0, ((Number) sent.get("deliveryCost")).doubleValue(), 0.001);
        assertEquals("Via Appia, 5 - Imola(BO). Campanello: Rossi", sent.get("deliveryAddress"));
        waitUntil(() -> "Via Appia".equals(AppController.getInstance().getCustomer().getAddress()));   // uploaded
    }

    @Test
    public void facebookStatusLoginKeepsTheUserAndTheOrderGoesWithItsMail() {
        OrderActivity order = cart(3, 10, 1);    // FB_mail, table outside the take-away range
        click(order, R.id.btn_order_send);
        // With no session and no saved login, the order screen asks which login to use.
        alert(order.getString(R.string.login_selection));
        button(DialogInterface.BUTTON_NEGATIVE);   // Facebook
        FacebookActivity fb = next(order, FacebookActivity.class);
        // With no current token, the status label shows the null-state text.
        assertEquals(fb.getString(R.string.login_txt_status_null), text(fb, R.id.login_lbl_status));

        // The token is valid for one hour, for user "fb42" with MAIL.
        AccessToken.setCurrentAccessToken(token(3600_000));
        // Clicking with a current token stores its mail, id and name in the user data.
        click(fb, R.id.login_button);
        Map<String, String> user = AppController.getInstance().readUserData(fb);
        assertEquals(List.of(MAIL, "fb42", "Anna Rossi"), List.of(user.get("fbmail"), user.get("fbid"), user.get("fbname")));
        // A newly launched Facebook screen reads the token when it starts and shows the name after
        // the logged-in text.
        assertEquals(fb.getString(R.string.login_txt_status_fb_loggedin) + "\n (Anna Rossi)",
                text(launch(FacebookActivity.class), R.id.login_lbl_status));

        // Leaving the Facebook screen returns to the order, which then asks to confirm sending
        // with the order flow's discount label.
        fb.onBackPressed();
        back(order, fb);
        alert(AppController.getInstance().getOrderFlow().getTexts().getSendDiscLabel());
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !server.orders().isEmpty());
        // The order goes out with the token's mail and the Facebook id, without any customer
        // account.
        assertEquals(MAIL, server.orders().get(0).get("mail"));
        assertEquals("fb42", server.orders().get(0).get("fbId"));

        // A token that ran out a second ago makes a new screen show the expired text.
        AccessToken.setCurrentAccessToken(token(-1000));
        assertEquals(fb.getString(R.string.login_txt_status_fb_expired), text(launch(FacebookActivity.class), R.id.login_lbl_status));
    }

    @Test
    public void pickupAtATableInTheTakeAwayRangeGetsTheDiscountAndSkipsFullSlots() throws Exception {
        account(true);
        // The session is already at status 1, so sending goes straight to the take-away data
        // screen.
        AppController.getInstance().loginCustomer(MAIL, PWD);   // already logged in: no login screen
        OrderActivity order = cart(1, 5, 2);    // 2 x 9.50 = 19.00
        click(order, R.id.btn_order_send);
        TakeAwayDataActivity data = next(order, TakeAwayDataActivity.class);
        Spinner times = data.findViewById(R.id.take_away_spin_time);
        Spinner modes = data.findViewById(R.id.take_away_spin_mode);
        // This time there are six time slots, and one of them is disabled.
        waitUntil(() -> modes.getCount() == 2 && times.getCount() == 6);
        assertFalse(((ArrayAdapter<?>) times.getAdapter()).isEnabled(4));    // 20:00: pickup and delivery full
        // 19.00 × -10% gives the -1.9 shown on mode 0.
        assertTrue(modes.getAdapter().getItem(0).toString().contains(Utils.formatCurrency(-1.9)));   // "R": -10%
        assertTrue(modes.getAdapter().getItem(1).toString().contains(Utils.formatCurrency(3.5)));    // "C": up to 20
        // Slot 5 comes back as "20:30". The mode stays at 0, pickup, which the -1.9 cost confirms.
        select(times, 5);
        click(data, R.id.take_away_btn_ok);
        assertEquals(-1.9, shadowOf(data).getResultIntent().getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0), 0.001);
        back(order, data);

        // A negative cost is confirmed with the discount message rather than the fee one.
        alert(order.getString(R.string.msg_ord_confirm_fee_discount));
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rows(1).get(0).getStatus() == OrderStatus.SENT);
        Map<String, Object> sent = server.orders().get(0);
        // Table 5 from the scanned code travels with the order as tavNum.
        assertEquals(List.of(5, false, "20:30"), List.of(sent.get("tavNum"), sent.get("delivery"), sent.get("takeAwayTime")));
    }

    @Test
    public void rememberedLoginFromTheOrderRunsOnceSoLeavingTheVerificationStays() throws Exception {
        account(false);
        // Stored credentials make the login screen log in by itself as soon as it is set up.
        AppController.getInstance().saveUserData(RuntimeEnvironment.getApplication(),
                Map.of("account_user", MAIL, "account_pwd", Utils.encryptWithDefaultKey(PWD)));
        OrderActivity order = cart(2, 0, 2);
        click(order, R.id.btn_order_send);
        // The screen is built through an ActivityController so the test can pause and resume it as
        // Android does.
        ActivityController<CustomerLoginActivity> screen =
                Robolectric.buildActivity(CustomerLoginActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        CustomerLoginActivity login = screen.get();    // logs in by itself with the remembered password
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CustomerLoginVerificationActivity verify = next(login, CustomerLoginVerificationActivity.class);
        // The verification is left with back while the login screen is paused.
        verify.onBackPressed();
        screen.pause();
        back(login, verify);
        // Dialogs from earlier steps are cleared, so the check below sees only what the resume
        // might open.
        dismissDialogs();
        // Resuming must not repeat the automatic login.
        screen.resume();
        assertNull(ShadowDialog.getLatestDialog());    // no second login, so no second verification
    }

    // --- the app's paths ---

    private void account(boolean verified) throws Exception {
        // Registers MAIL with a phone number, and a verified account is confirmed with the code
        // the server just issued. A second call for MAIL against the same server fails with
        // AccountPresentException, as CustomerRulesTest shows.
        AppController app = AppController.getInstance();
        app.registerCustomer(MAIL, "3331234567", PWD, "Anna", "Rossi");
        if (verified) {
            app.verifyCustomerCode(MAIL, server.lastVerificationCode(MAIL));
        }
    }

    private static AccessToken token(long validForMillis) {
        // The expiry is now plus validForMillis, so a negative value gives a token that has
        // already expired.
        return new AccessToken("tk", "fb42", "Anna Rossi", MAIL, new Date(System.currentTimeMillis() + validForMillis));
    }

    private CustomerLoginActivity loginFromPlaces() {
        // Goes from the start screen to places, then calls the places action directly with a null
        // view, since no click is needed.
        PlacesActivity places = follow(launch(StartActivity.class), R.id.btn_start_places, PlacesActivity.class);
        places.actionGoToCustomerLogin(null);
        return next(places, CustomerLoginActivity.class);
    }

    /** Scans the place's code (GPS on, the phone by Via Appia 5), puts the first product in the cart items times, opens the cart. */
    private OrderActivity cart(int place, int table, int items) {
        // Location permission and GPS are set up before the scan so the start screen can ask for a
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartActivity start = scan(qr(place, table));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.3549);
        here.setLongitude(11.7157);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        // nextOf is used because the start screen may start other activities before the
        // categories.
        CategoriesActivity categories = nextOf(start, CategoriesActivity.class);
        clickItem(categories.findViewById(R.id.list_cat), 0);
        ProductsListActivity list = nextOf(categories, ProductsListActivity.class);
        clickItem(list.findViewById(R.id.list_prod), 0);
        ProductsActivity product = next(list, ProductsActivity.class);
        // Each actionIncProd adds one unit of the first product and is called with a null view.
        for (int i = 0; i < items; i++) {
            product.actionIncProd(null);
        }
        product.actionOpenOrder(null);
        return next(product, OrderActivity.class);
    }

    private static List<it.veltalix.charlieqr.menu.OrderRecord> rows(int placeId) {
        // Reads the orders saved on the phone for that place, which is where their status is
        // checked.
        return DataController.getInstance(RuntimeEnvironment.getApplication()).listOrders(placeId);
    }

    // --- small steps ---

    /** The next activity of that type the given one starts, passing over others (the scanner, messages). */
    private static <T extends Activity> T nextOf(Activity from, Class<T> type) {
        // Each poll either finds the wanted intent and leaves it for next, or drops one other
        // intent so the following poll sees the one after it.
        waitUntil(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            boolean match = i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
            if (i != null && !match) {
                shadowOf(from).getNextStartedActivity();
            }
            return match;
        });
        return next(from, type);
    }

    private static <T extends Activity> T follow(Activity from, int buttonId, Class<T> type) {
        // The click must start an activity of the given type, which next then takes.
        click(from, buttonId);
        return next(from, type);
    }

    /** Hands the finished child's result to its parent, as Android would. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        // The child's own intent stands in for the request. Idling the main looper then runs
        // whatever the parent posts on receiving the result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // performClick returns false when no listener is set, so this also asserts that the view
        // is wired.
        assertTrue(activity.findViewById(id).performClick());
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // Lists fill asynchronously, so it waits until the position exists. The row view is built
        // through getView because performItemClick needs one.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static void select(Spinner spinner, int position) {
        // Idling delivers the selection callback, and the assert catches a selection the spinner
        // did not keep.
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    private static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static void login(CustomerLoginActivity login, String mail, String pwd) {
        type(login, R.id.edt_cusl_mail, mail);
        type(login, R.id.edt_cusl_pwd, pwd);
        click(login, R.id.btn_cusl_login);
    }

    /** Fills the sign-up form, sends it and expects the message (0: none). */
    private static void signUp(Activity a, String mail, String mail2, String pwd, String pwd2, int message) {
        String[] values = {"Anna", "Rossi", mail, mail2, pwd, pwd2};
        int[] ids = {R.id.edt_cusnl_name, R.id.edt_cusnl_surname, R.id.edt_cusnl_mail, R.id.edt_cusnl_confirm_mail,
                R.id.edt_cusnl_pwd, R.id.edt_cusnl_confirm_pwd};
        for (int i = 0; i < ids.length; i++) {
            // With an empty mail every field is blanked, names included.
            type(a, ids[i], mail.isEmpty() ? "" : values[i]);
        }
        click(a, R.id.btn_cusnl_register);
        if (message != 0) {
            alert(a.getString(message));
        }
    }

    /** Waits for an alert whose text contains the given part. */
    private static void alert(String part) {
        try {
            // Polls until an alert contains part. On timeout, assertEquals replaces the bare wait
            // failure with the expected and actual texts.
            waitUntil(() -> latestAlertText() != null && latestAlertText().contains(part));
        } catch (AssertionError e) {
            assertEquals(part, latestAlertText());
        }
    }

    private static void button(int which) {
        // Presses a button of the newest alert and idles so its handler finishes before the next
        // step.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
