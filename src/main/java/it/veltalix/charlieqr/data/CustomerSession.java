package it.veltalix.charlieqr.data;

import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.CustomerLogin;
import it.veltalix.charlieqr.util.RequestBuilder;
import it.veltalix.charlieqr.util.ResponseParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Status codes the server puts in a customer's login status. The switches below use the same raw
 * numbers (-1, -2, -4), so keep them in step with these values.
 */
public class CustomerSession {

    public enum AccessStatus {

        ACCESS_GRANTED(1), VERIFICATION_NEEDED(0), ACCESS_DENIED(-2),
        ACCOUNT_NOT_FOUND(-1), SERVER_ERROR(-3), ACCOUNT_PRESENT_ONADD(-4);

        private final int value;

        private AccessStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

    }

    private Customer customer = null;
    /**
     * Zero until a successful login, so a customer stored without a login counts as far older than
     * the cache lifetime.
     */
    private long loginTime = 0;

    // DON'T CACHE the customer if:
    // You want ask for a new code (customer is unverified or lost the code)
    // You want just check if the a mail is present in the dB, no password verification

    Customer requestNewCode(CustomerLogin login) throws AuthException, IOException {
        // Asks for a new code. The customer is returned but never stored, so getCustomer is not
        // affected.
        Customer cust = null;

        String jresp = ApiClient.getInstance().requestNewCode(RequestBuilder.fromLogin(login));

        if (jresp == null) {
            throw new AuthException();
        }

        // recupera il cliente
        cust = ResponseParser.parseCustomer(jresp);

        // switch tra gli stati
        if (cust.getLoginStatus() < 0) {
            switch (cust.getLoginStatus()) {
                case -2:
                    throw new LoginException();
                case -1:
                    throw new AccountNotFoundException();
                default:
                    throw new AuthException();
            }
        }
        return cust;
    }

    Customer register(CustomerLogin login)
            throws AuthException, IOException {
        String jresp = null;
        Customer cust = null;

        jresp = ApiClient.getInstance().addCustomer(RequestBuilder.fromLogin(login));
        if (jresp != null) {
            cust = ResponseParser.parseCustomer(jresp);
        }
        if (jresp == null) {
            throw new AuthException();
        }
        // switch tra gli stati
        if (cust.getLoginStatus() < 0) {

            switch (cust.getLoginStatus()) {
                case -4:
                    throw new AccountPresentException();
                default:
                    throw new AuthException();

            }

        }
        // The customer is stored and the cache clock started only after the status check passes,
        // so a failed add keeps the customer and login time already held.
        this.customer = cust;
        this.loginTime = new Date().getTime();
        return cust;
    }

    // DON'T CACHE the customer
    // return true on status 200, throws AccountNotFoundException on 404

    Boolean verifyAccess(CustomerLogin login)
            throws AuthException, IOException {
        // Statuses other than 200, 404 and 500 return false instead of throwing.
        int statusWeb = 0;
        Boolean granted = false;

        statusWeb = ApiClient.getInstance().sendForgotPassword(RequestBuilder.fromLogin(login));
        // analizza la risposta
        switch (statusWeb) {
            case HttpURLConnection.HTTP_OK: // ok
                granted = true;
                break;
            case HttpURLConnection.HTTP_NOT_FOUND: // cliente non trovato
                throw new AccountNotFoundException();
            case HttpURLConnection.HTTP_INTERNAL_ERROR: // errore server
                throw new AuthException();
        }
        return granted;
    }

    Customer login(CustomerLogin login)
            throws AuthException, IOException {
        String jresp = null;
        Customer cust = null;

        jresp = ApiClient.getInstance().loginCustomer(RequestBuilder.fromLogin(login));
        if (jresp != null) {
            cust = ResponseParser.parseCustomer(jresp);
        }
        if (jresp == null) {
            throw new AuthException();
        }
        // switch tra gli stati
        if (cust.getLoginStatus() < 0) {

            switch (cust.getLoginStatus()) {
                case -1:
                    throw new AccountNotFoundException();
                case -2:
                    throw new LoginException();
                default:
                    throw new AuthException();

            }

        }
        this.customer = cust;
        this.loginTime = new Date().getTime();
        return cust;
    }

    // DON'T CACHE the customer
    Customer verifyCode(CustomerLogin login)
            throws AuthException, IOException {
        String jresp = ApiClient.getInstance().verifyCustomer(RequestBuilder.fromLogin(login));
        if (jresp == null) {
            throw new AuthException();
        }
        Customer cust = ResponseParser.parseCustomer(jresp);
        // switch tra gli stati
        if (cust.getLoginStatus() < 0) {

            switch (cust.getLoginStatus()) {
                case -1:
                    throw new AccountNotFoundException();
                case -2:
                    throw new LoginException();
                default:
                    throw new AuthException();

            }

        }
        return cust;
    }

    /**
     * Replaces the stored customer without touching loginTime. A null response keeps it, and with
     * no earlier login getCustomer drops it at once.
     */
    Customer refreshCustomer(Customer customer) throws IOException {
        Customer update = null;

        String jresp = ApiClient.getInstance().updateCustomer(RequestBuilder.fromCustomer(customer));
        if (jresp != null) {
            update = ResponseParser.parseCustomer(jresp);
            this.customer = update;
        }
        return update;
    }

    public Customer getCustomer() {
        // durata della cache in ore
        final long CACHE_TTL = 8;
        long now = new Date().getTime();
        // Whole hours, rounded down. For example, 8h30m gives 510 minutes / 60 = 8, which is kept,
        // so the customer is cleared only from 9 full hours on.
        long delta = (now - this.loginTime) / 1000 / 60 / 60;
        if (delta > CACHE_TTL) {
            this.customer = null;
        }
        return this.customer;
    }


}
