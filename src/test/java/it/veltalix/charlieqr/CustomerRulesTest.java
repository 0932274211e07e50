/*
 * Checks AppController's customer calls, the MenuParser range text and the Utils password
 * encryption, without any screen. The first test takes one account through sign-up, failed and
 * good logins and code verification in order, so each step depends on the state the steps before
 * it left. Its last two steps point AppController at a bad server URL and leave it there.
 */
package it.veltalix.charlieqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.veltalix.charlieqr.data.AccountNotFoundException;
import it.veltalix.charlieqr.data.AccountPresentException;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.AuthException;
import it.veltalix.charlieqr.data.LoginException;
import it.veltalix.charlieqr.menu.MenuParser;
import it.veltalix.charlieqr.util.InvalidFormatException;
import it.veltalix.charlieqr.util.Utils;

public class CustomerRulesTest extends AppTestCase {

    /**
     * MAIL is the only account the first test registers. OTHER is never registered, so every
     * lookup of it must end in AccountNotFoundException.
     */
    private static final String MAIL = "anna.rossi@example.it";
    private static final String OTHER = "nessuno@example.it";

    @Test
    public void customerSessionMapsTheServerStatuses() throws Exception {
        AppController app = AppController.getInstance();
        // Status 0 means registered but not yet verified. The new account also becomes the current
        // customer, as the next line checks.
        assertEquals(0, app.registerCustomer(MAIL, "", "pw", "Anna", "Rossi").getLoginStatus());
        assertEquals(MAIL, app.getCustomer().getMail());
        assertThrows(AccountPresentException.class, () -> app.registerCustomer(MAIL, "", "pw", "A", "R"));   // -4
        assertThrows(AccountNotFoundException.class, () -> app.loginCustomer(OTHER, "pw"));                 // -1
        assertThrows(LoginException.class, () -> app.loginCustomer(MAIL, "no"));                            // -2
        assertEquals(0, app.loginCustomer(MAIL, "pw").getLoginStatus());                                    // unverified
        assertThrows(LoginException.class, () -> app.verifyCustomerCode(MAIL, "bad"));
        assertThrows(AccountNotFoundException.class, () -> app.verifyCustomerCode(OTHER, "1"));
        assertThrows(AccountNotFoundException.class, () -> app.requestNewCode(OTHER));
        // customerExists throws for an unknown mail rather than returning false.
        assertThrows(AccountNotFoundException.class, () -> app.customerExists(OTHER));
        assertTrue(app.customerExists(MAIL));
        // Only the code the server last issued for MAIL verifies it. Status then moves to 1, and
        // later logins keep 1.
        assertEquals(1, app.verifyCustomerCode(MAIL, server.lastVerificationCode(MAIL)).getLoginStatus());
        assertEquals(1, app.loginCustomer(MAIL, "pw").getLoginStatus());

        app.setServerUrl(server.getBaseUrl() + "altrove/");
        // assertThrows also accepts subclasses, so comparing getClass pins the exact AuthException
        // for a path the server does not serve.
        assertEquals(AuthException.class, assertThrows(AuthException.class, () -> app.loginCustomer(MAIL, "pw")).getClass());
        // Nothing answers on port 1 of the loopback address, so the call fails at the connection
        // with an IOException rather than an auth error.
        app.setServerUrl("http://127.0.0.1:1/");
        assertThrows(java.io.IOException.class, () -> app.loginCustomer(MAIL, "pw"));
    }

    @Test
    public void menuParserReadsPriceAndTimeRangesAndRejectsBadOnes() throws Exception {
        MenuParser p = new MenuParser();
        // The text holds a C part and an R part joined by '#'. Each is a tag and a mode letter,
        // then ranges as (from, to, value), and a value with % is a percentage of the amount.
        p.parse("C,E;(0,20,3.5);(20,40,1.5);(40,9999,0)#R,E;(0,9999,%-10)");
        assertEquals(MenuParser.RangeMode.Price, p.getMode());
        // true reads the C ranges and false the R ones.
        assertEquals(3.5, p.findRange(true, 12).calculate(12), 0.001);
        assertEquals(3.5, p.findRange(true, 20).calculate(20), 0.001);    // shared bound: the first range
        assertEquals(1.5, p.findRange(true, 25).calculate(25), 0.001);
        // 30 falls in the R range 0..9999 with %-10, so 30 × -10% = -3.0.
        assertEquals(-3.0, p.findRange(false, 30).calculate(30), 0.001);
        // A negative amount lies below every lower bound, so no range matches and null comes back.
        assertNull(p.findRange(true, -1));

        p.parse("C,T;(12.00,14.00,2);(19.00,22.00,%5)");
        assertEquals(MenuParser.RangeMode.Time, p.getMode());
        assertTrue(p.isPickupEmpty());
        // A fixed value ignores the amount, so 40 still gives 2.
        assertEquals(2.0, p.findRangeByText(true, "12:30").calculate(40), 0.001);
        // 19:30 falls in the %5 range, so 40 × 5% = 2.0.
        assertEquals(2.0, p.findRangeByText(true, "19:30").calculate(40), 0.001);
        assertNull(p.findRangeByText(true, "15:00"));
        // No R part was given, so every lookup with false is null.
        assertNull(p.findRangeByText(false, "12:30"));

        // A part with no C or R tag fills the C list, as the lookup and isDeliveryEmpty show.
        p.parse("E;(0,10,5)");    // no C, or R, tag: category ranges
        assertEquals(5.0, p.findRange(true, 4).calculate(4), 0.001);
        assertFalse(p.isDeliveryEmpty());

        // An unknown mode letter, a non-numeric bound, a missing value and a non-numeric
        // percentage must each fail. Passing the string as the assertion message makes a failing
        // case name itself.
        for (String bad : new String[] {"C,X;(0,10,5)", "C,E;(0,a,5)", "C,E;(0,10)", "R,E;(0,10,%x)"}) {
            assertThrows(bad, InvalidFormatException.class, () -> new MenuParser().parse(bad));
        }
    }

    @Test
    public void theRememberedPasswordIsEncryptedAndReadsBack() {
        // Non-ASCII text, a lone blank and an empty password must all come back intact, and none
        // may be kept as given.
        for (String pwd : new String[] {"segreta1", "pässwörd €", " ", ""}) {
            String kept = Utils.encryptWithDefaultKey(pwd);
            assertNotEquals(pwd, kept);
            assertEquals(pwd, Utils.decryptWithDefaultKey(kept));
        }
        // Text that encryptWithDefaultKey did not produce is refused with IllegalStateException
        // rather than returned.
        assertThrows(IllegalStateException.class, () -> Utils.decryptWithDefaultKey("non cifrato"));
    }
}
