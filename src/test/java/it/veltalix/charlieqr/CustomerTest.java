package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.Order2;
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

    private static final String MAIL = "anna.rossi@example.it";
    private static final String PWD = "segreta1";

    static {
        // Spinners call their listener only when the selection changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @Test
    public void loginFromThePlacesScreenReportsEachFailureAndRemembersThePassword() throws Exception {
        account(MAIL, PWD, true);
        CustomerLoginActivity login = loginFromPlaces();
        type(login, R.id.edt_cusl_pwd, "   ");
        click(login, R.id.btn_cusl_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_cusl_err_email).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.img_cusl_err_pwd).getVisibility());
        TextView err = login.findViewById(R.id.txt_cusl_err_desc);
        assertEquals(login.getString(R.string.msg_cusl_access_missing), err.getText().toString());
        assertEquals(View.VISIBLE, err.getVisibility());

        type(login, R.id.edt_cusl_mail, "nessuno@example.it");
        type(login, R.id.edt_cusl_pwd, PWD);
        click(login, R.id.btn_cusl_login);
        expectAlert(login.getString(R.string.err_cusl_not_found));
        type(login, R.id.edt_cusl_mail, MAIL);
        type(login, R.id.edt_cusl_pwd, "sbagliata");
        click(login, R.id.btn_cusl_login);
        expectAlert(login.getString(R.string.err_cusl_access_denied));
        AppController.getInstance().setServerUrl(server.getBaseUrl() + "altrove/");
        click(login, R.id.btn_cusl_login);
        expectAlert(login.getString(R.string.err_cusl_server_error));
        AppController.getInstance().setServerUrl("http://127.0.0.1:1/");
        click(login, R.id.btn_cusl_login);
        expectAlert(login.getString(R.string.err_cusl_data_error));
        AppController.getInstance().setServerUrl(server.getBaseUrl());

        type(login, R.id.edt_cusl_pwd, PWD);
        login.<android.widget.CheckBox>findViewById(R.id.chk_cusl_save_pwd).setChecked(true);
        click(login, R.id.btn_cusl_login);
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Map<String, String> data = AppController.getInstance().readUserData(login);
        assertEquals(MAIL, data.get("account_user"));
        assertNotEquals(PWD, data.get("account_pwd"));
        assertEquals(PWD, Utils.decryptWithDefaultKey(data.get("account_pwd")));

        CustomerLoginActivity again = loginFromPlaces();
        assertEquals(MAIL, text(again, R.id.edt_cusl_mail));
        assertEquals(PWD, text(again, R.id.edt_cusl_pwd));
    }

    @Test
    public void signUpChecksItsFieldsAddsTheAccountAndOpensTheVerification() {
        CustomerNewLoginActivity signUp = follow(loginFromPlaces(), CustomerNewLoginActivity.class, R.id.btn_cusl_new);
        click(signUp, R.id.btn_cusnl_register);
        expectAlert(signUp.getString(R.string.msg_cusl_access_missing));
        fillSignUp(signUp, MAIL, "altra@example.it", PWD, PWD);
        click(signUp, R.id.btn_cusnl_register);
        expectAlert(signUp.getString(R.string.err_cusnl_mail_mismatch));
        fillSignUp(signUp, MAIL, MAIL, PWD, "diversa");
        click(signUp, R.id.btn_cusnl_register);
        expectAlert(signUp.getString(R.string.err_cusnl_pwd_mismatch));
        fillSignUp(signUp, MAIL, MAIL, PWD, PWD);
        click(signUp, R.id.btn_cusnl_register);
        waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        next(signUp, CustomerLoginVerificationActivity.class);
        assertNotNull(server.lastVerificationCode(MAIL));

        click(signUp, R.id.btn_cusnl_register);
        expectAlert(signUp.getString(R.string.err_cusl_found));
    }

    @Test
    public void unverifiedLoginGoesToTheVerificationWhichChecksTheCodeAndSendsANewOne() throws Exception {
        account(MAIL, PWD, false);
        CustomerLoginActivity login = loginFromPlaces();
        type(login, R.id.edt_cusl_mail, MAIL);
        type(login, R.id.edt_cusl_pwd, PWD);
        click(login, R.id.btn_cusl_login);
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CustomerLoginVerificationActivity verify = next(login, CustomerLoginVerificationActivity.class);

        String first = server.lastVerificationCode(MAIL);
        type(verify, R.id.edt_cusnlv_code, "000000".equals(first) ? "111111" : "000000");
        click(verify, R.id.btn_cusnlv_verify);
        expectAlert(verify.getString(R.string.err_cusnlv_wrong_code));
        click(verify, R.id.btn_cusnlv_new_code);
        expectAlert(verify.getString(R.string.msg_cusnlv_sent_code));
        type(verify, R.id.edt_cusnlv_code, server.lastVerificationCode(MAIL));
        click(verify, R.id.btn_cusnlv_verify);
        waitUntil(verify::isFinishing);
        back(login, verify);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(1, AppController.getInstance().loginCustomer(MAIL, PWD).getLoginStatus());
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownMails() throws Exception {
        account(MAIL, PWD, true);
        CustomerForgotPasswordActivity forgot = follow(loginFromPlaces(), CustomerForgotPasswordActivity.class, R.id.btn_cusl_forgot);
        click(forgot, R.id.btn_cusfp_send);
        expectAlert(forgot.getString(R.string.msg_cusl_access_missing));
        type(forgot, R.id.edt_cusfp_mail, "nessuno@example.it");
        click(forgot, R.id.btn_cusfp_send);
        expectAlert(forgot.getString(R.string.err_cusl_not_found));
        type(forgot, R.id.edt_cusfp_mail, MAIL);
        click(forgot, R.id.btn_cusfp_send);
        expectAlert(forgot.getString(R.string.msg_cusfp_request_ok));
    }

    @Test
    public void deliveryOrderWithoutTableGoesThroughLoginDataAddressPayChoiceAndIsSent() throws Exception {
        account(MAIL, PWD, true);
        OrderActivity order = cart(2, 0, 2);    // 2 x 6.00: over the minimum 8, delivery fee 2 up to 15
        click(order, R.id.btn_order_send);
        CustomerLoginActivity login = next(order, CustomerLoginActivity.class);
        type(login, R.id.edt_cusl_mail, MAIL);
        type(login, R.id.edt_cusl_pwd, PWD);
        click(login, R.id.btn_cusl_login);
        waitUntil(login::isFinishing);
        back(order, login);

        TakeAwayDataActivity data = next(order, TakeAwayDataActivity.class);
        Spinner dates = data.findViewById(R.id.take_away_spin_date);
        Spinner times = data.findViewById(R.id.take_away_spin_time);
        Spinner modes = data.findViewById(R.id.take_away_spin_mode);
        waitUntil(() -> dates.getCount() == 7 && modes.getCount() == 2);
        assertEquals(5, times.getCount());
        assertTrue(modes.getAdapter().getItem(1).toString().contains(Utils.formatCurrency(2)));
        select(modes, 1);
        select(times, 1);
        click(data, R.id.take_away_btn_ok);

        DeliveryDataActivity address = next(data, DeliveryDataActivity.class);
        click(address, R.id.pay_info_delivery_btn_ok);
        expectAlert(address.getString(R.string.err_ta_data_missing));
        type(address, R.id.pay_info_edt_delivery_addr, "Via Apia");
        type(address, R.id.pay_info_edt_delivery_addr_nc, "5");
        type(address, R.id.pay_info_edt_delivery_addr_city, "Imola");
        type(address, R.id.pay_info_edt_delivery_addr_prov, "BO");
        type(address, R.id.pay_info_edt_delivery_addr_doorbell, "Rossi");
        click(address, R.id.pay_info_delivery_btn_ok);
        expectAlertContaining("(C) Via Appia, 5, Imola, BO");
        button(DialogInterface.BUTTON_POSITIVE);
        assertTrue(address.isFinishing());
        back(data, address);

        waitUntil(data::isFinishing);
        Intent result = shadowOf(data).getResultIntent();
        assertEquals(java.time.LocalDate.now().toString(), result.getStringExtra(TakeAwayDataActivity.TA_EXTRA_DATE));
        assertEquals("19:30", result.getStringExtra(TakeAwayDataActivity.TA_EXTRA_TIME));
        assertTrue(result.getBooleanExtra(TakeAwayDataActivity.TA_EXTRA_IS_DELIVERY, false));
        assertEquals(2.0, result.getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0), 0.001);
        back(order, data);

        expectAlert(order.getString(R.string.pay_selection));
        button(DialogInterface.BUTTON_NEGATIVE);   // pay on delivery
        expectAlertContaining(order.getString(R.string.msg_ord_confirm_fee_delivery));
        assertTrue(latestAlertText().contains("Via Appia, 5 - Imola(BO)"));
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Order2.OrderStatus.UNPAID, kept(2).getStatus());
        waitUntil(() -> kept(2).getStatus() == Order2.OrderStatus.SENT);

        Map<String, Object> sent = server.orders().get(0);
        assertEquals(MAIL, sent.get("mail"));
        assertEquals("19:30", sent.get("takeAwayTime"));
        assertEquals(Boolean.TRUE, sent.get("delivery"));
        assertEquals(2.0, ((Number) sent.get("deliveryCost")).doubleValue(), 0.001);
        assertTrue(String.valueOf(sent.get("deliveryAddress")).startsWith("Via Appia, 5 - Imola(BO). Campanello: Rossi"));
        waitUntil(() -> "Via Appia".equals(AppController.getInstance().getCustomer().getAddress()));
    }

    @Test
    public void facebookStatusLoginKeepsTheUserAndTheOrderGoesWithItsMail() {
        OrderActivity order = cart(3, 10, 1);    // FB_mail, table outside the take-away range
        click(order, R.id.btn_order_send);
        expectAlert(order.getString(R.string.login_selection));
        button(DialogInterface.BUTTON_NEGATIVE);   // Facebook
        FacebookActivity fb = next(order, FacebookActivity.class);
        assertEquals(fb.getString(R.string.login_txt_status_null), text(fb, R.id.login_lbl_status));

        AccessToken.setCurrentAccessToken(new AccessToken("tk", "fb42", "Anna Rossi", MAIL, new Date(System.currentTimeMillis() + 3600_000)));
        click(fb, R.id.login_button);
        Map<String, String> user = AppController.getInstance().readUserData(fb);
        assertEquals(MAIL, user.get("fbmail"));
        assertEquals("fb42", user.get("fbid"));
        assertEquals("Anna Rossi", user.get("fbname"));
        assertEquals(launch(FacebookActivity.class).getString(R.string.login_txt_status_fb_loggedin) + "\n (Anna Rossi)",
                text(launch(FacebookActivity.class), R.id.login_lbl_status));

        fb.onBackPressed();
        back(order, fb);
        expectAlert(AppController.getInstance().getOrderFlow().getTexts().getSendDiscLabel());
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> !server.orders().isEmpty());
        assertEquals(MAIL, server.orders().get(0).get("mail"));
        assertEquals("fb42", server.orders().get(0).get("fbId"));

        AccessToken.setCurrentAccessToken(new AccessToken("tk", "fb42", "Anna Rossi", MAIL, new Date(System.currentTimeMillis() - 1000)));
        FacebookActivity expired = launch(FacebookActivity.class);
        assertEquals(expired.getString(R.string.login_txt_status_fb_expired), text(expired, R.id.login_lbl_status));
    }

    @Test
    public void pickupAtATableInTheTakeAwayRangeGetsTheDiscountAndSkipsFullSlots() throws Exception {
        account(MAIL, PWD, true);
        AppController.getInstance().loginCustomer(MAIL, PWD);   // already logged in: no login screen
        OrderActivity order = cart(1, 5, 2);    // 2 x 9.50 = 19.00
        click(order, R.id.btn_order_send);
        TakeAwayDataActivity data = next(order, TakeAwayDataActivity.class);
        Spinner times = data.findViewById(R.id.take_away_spin_time);
        Spinner modes = data.findViewById(R.id.take_away_spin_mode);
        waitUntil(() -> modes.getCount() == 2 && times.getCount() == 6);
        assertFalse(((android.widget.ArrayAdapter<?>) times.getAdapter()).isEnabled(4));    // 20:00: pickup and delivery both full
        assertTrue(modes.getAdapter().getItem(0).toString().contains(Utils.formatCurrency(-1.9)));
        assertTrue(modes.getAdapter().getItem(1).toString().contains(Utils.formatCurrency(3.5)));
        select(times, 5);
        click(data, R.id.take_away_btn_ok);
        assertEquals(-1.9, shadowOf(data).getResultIntent().getDoubleExtra(TakeAwayDataActivity.TA_EXTRA_DELIVERY_COST, 0), 0.001);
        back(order, data);

        expectAlertContaining(order.getString(R.string.msg_ord_confirm_fee_discount));
        button(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> kept(1).getStatus() == Order2.OrderStatus.SENT);
        Map<String, Object> sent = server.orders().get(0);
        assertEquals(5, sent.get("tavNum"));
        assertEquals(Boolean.FALSE, sent.get("delivery"));
        assertEquals("20:30", sent.get("takeAwayTime"));
    }

    @Test
    public void rememberedLoginFromTheOrderRunsOnceSoLeavingTheVerificationStays() throws Exception {
        account(MAIL, PWD, false);
        AppController.getInstance().saveUserData(RuntimeEnvironment.getApplication(),
                Map.of("account_user", MAIL, "account_pwd", Utils.encryptWithDefaultKey(PWD)));
        OrderActivity order = cart(2, 0, 2);
        click(order, R.id.btn_order_send);
        ActivityController<CustomerLoginActivity> screen =
                Robolectric.buildActivity(CustomerLoginActivity.class, shadowOf(order).getNextStartedActivity()).setup();
        CustomerLoginActivity login = screen.get();    // logs in by itself with the remembered password
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        CustomerLoginVerificationActivity verify = next(login, CustomerLoginVerificationActivity.class);
        verify.onBackPressed();
        screen.pause();
        back(login, verify);
        dismissDialogs();
        screen.resume();
        assertNull(ShadowDialog.getLatestDialog());    // no second login, no second verification
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    // --- the app's paths ---

    /** A customer account on the server, verified or not. */
    private void account(String mail, String pwd, boolean verified) throws Exception {
        AppController app = AppController.getInstance();
        app.registerCustomer(mail, "3331234567", pwd, "Anna", "Rossi");
        if (verified) {
            app.verifyCustomerCode(mail, server.lastVerificationCode(mail));
        }
    }

    private CustomerLoginActivity loginFromPlaces() {
        StartActivity start = launch(StartActivity.class);
        start.findViewById(R.id.btn_start_places).performClick();
        PlacesActivity places = next(start, PlacesActivity.class);
        places.actionGoToCustomerLogin(null);
        return next(places, CustomerLoginActivity.class);
    }

    /** Scans the place's code, picks the first product of the first category items times, opens the cart. */
    private OrderActivity cart(int place, int table, int items) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        StartActivity start = scan(qr(place, table));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(44.3549);     // by Via Appia 5, Imola
        here.setLongitude(11.7157);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        CategoriesActivity categories = nextOf(start, CategoriesActivity.class);
        clickItem(categories.findViewById(R.id.list_cat), 0);
        ProductsListActivity list = nextOf(categories, ProductsListActivity.class);
        clickItem(list.findViewById(R.id.list_prod), 0);
        ProductsActivity product = next(list, ProductsActivity.class);
        for (int i = 0; i < items; i++) {
            product.actionIncProd(null);
        }
        product.actionOpenOrder(null);
        return next(product, OrderActivity.class);
    }

    private Order2 kept(int placeId) {
        List<Order2> rows = DataController.getInstance(RuntimeEnvironment.getApplication()).listItems(placeId);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    // --- small steps ---

    /** The next activity of that type the given one starts, passing over others (the scanner, messages). */
    private static <T extends Activity> T nextOf(Activity from, Class<T> type) {
        waitUntil(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            if (i != null && (i.getComponent() == null || !type.getName().equals(i.getComponent().getClassName()))) {
                shadowOf(from).getNextStartedActivity();
            }
            return i != null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName());
        });
        return next(from, type);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type, int buttonId) {
        click(from, buttonId);
        return next(from, type);
    }

    /** Hands the finished child's result to its parent, as Android would. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(position, spinner.getSelectedItemPosition());
    }

    private static void type(Activity activity, int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    private static String text(Activity activity, int id) {
        return activity.<TextView>findViewById(id).getText().toString();
    }

    private static void fillSignUp(Activity a, String mail, String mail2, String pwd, String pwd2) {
        type(a, R.id.edt_cusnl_name, "Anna");
        type(a, R.id.edt_cusnl_surname, "Rossi");
        type(a, R.id.edt_cusnl_mail, mail);
        type(a, R.id.edt_cusnl_confirm_mail, mail2);
        type(a, R.id.edt_cusnl_pwd, pwd);
        type(a, R.id.edt_cusnl_confirm_pwd, pwd2);
    }

    private static void expectAlert(String expected) {
        try {
            waitUntil(() -> expected.equals(latestAlertText()));
        } catch (AssertionError e) {
            assertEquals(expected, latestAlertText());
        }
    }

    private static void expectAlertContaining(String part) {
        try {
            waitUntil(() -> latestAlertText() != null && latestAlertText().contains(part));
        } catch (AssertionError e) {
            assertEquals(part, latestAlertText());
        }
    }

    private static void button(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.getButton(which) == null);
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
