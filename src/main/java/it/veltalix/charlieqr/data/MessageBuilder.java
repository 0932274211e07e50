/*
 * Sends product delete, insert and update calls through the ApiClient singleton for the table held
 * by a MenuController, and turns what comes back into a text for the user. Each method follows the
 * same path: build an error prefix from resources, call the API, then map the HTTP-like status to
 * a fixed success text or a localized error. Exceptions raised during the call are logged and
 * turned into localized error strings, not passed on. The three methods share no state, so they
 * can be called in any order.
 */
package it.veltalix.charlieqr.data;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.util.RequestBuilder;

import java.io.IOException;

public class MessageBuilder {

    /**
     * Only 200, 500 and 501 are mapped here; any other status, such as 404 or 502, leaves msg as
     * the empty string it started with, so the caller gets an empty result rather than an error
     * text.
     */
    String deleteProduct(Activity activity, MenuController menuController,
                            Menu item) {

        String msg = "";
        int statusWeb = 0;
        // Built outside the try, so a problem reading resources at this point reaches the caller
        // instead of becoming a message.
        String errLabel = activity.getResources().getString(R.string.error) + ": ";

        try {
            statusWeb = ApiClient.getInstance().deleteProduct(
                    menuController.getTable().getId(), item.getId());

            switch (statusWeb) {
                case 200: // ok
                    // A literal rather than a resource string, so unlike the error texts it is not
                    // localized, and it returns before msg is ever set.
                    return "Operazione eseguita, ricaricare il locale";
                case 500: // errore server
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_general);
                    break;
                case 501: // errore sql
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_sql);
                    break;
            }
        } catch (IOException e) {
            // Network failures are logged under the MenuMgrController tag and become the
            // err_server_data text.
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources()
                    .getString(R.string.err_server_data);
        } catch (NullPointerException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            // Reached, for example, when menuController.getTable() returns null, and gives a text
            // distinct from the generic one below.
            msg = errLabel + activity.getResources().getString(R.string.err_data_null);
        } catch (Exception e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources().getString(R.string.err_data);
        }
        return msg;
    }

    /**
     * Torna una stringa con il messaggio di ritorno dalla piattaforma per l'aggiunta del prodotto
     */
    String insertProduct(Activity activity, MenuController menuController,
                           Category item, double price, String descr) {
        // msg stays empty unless an error case or a catch sets it, so a status not listed below
        // returns it empty.
        String msg = "";
        int statusWeb = 0;
        String errLabel = activity.getResources().getString(R.string.error) + ": ";

        try {
            // The request body is built inside the try, so a failure while building it goes
            // through the same catches as a network failure and nothing is sent.
            statusWeb = ApiClient.getInstance().addProduct(
                    menuController.getTable().getId(),
                    RequestBuilder.addProductRequest(item.getId(), price, descr));

            // Unlike deleteProduct, 502 to 504 have their own texts here; any other non-200 status
            // still returns an empty msg.
            switch (statusWeb) {
                case 200: // ok
                    return "Operazione eseguita, ricaricare il locale";
                case 500: // errore server
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_general);
                    break;
                case 501: // errore sql
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_sql);
                    break;
                case 502: // errore IOException
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_io);
                    break;
                case 503: // errore Db mapping
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_mapping);
                    break;
                case 504: // errore di parsing
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_parse);
                    break;
            }
        } catch (JsonProcessingException e) {
            // JsonProcessingException extends IOException, so it has to be caught before it; both
            // end with the same err_server_data text.
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources()
                    .getString(R.string.err_server_data);
        } catch (IOException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources()
                    .getString(R.string.err_server_data);
        } catch (NullPointerException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources().getString(R.string.err_data_null);
        } catch (Exception e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            // Any other exception, checked or runtime, ends in the generic err_data text.
            msg = errLabel + activity.getResources().getString(R.string.err_data);
        }
        return msg;
    }

    /**
     * Sends price and description as an update of the item's product. The status mapping
     * matches insertProduct.
     */
    String updateProduct(Activity activity, MenuController menuController, Menu item,
                              double price, String descr) {

        String msg = "";
        int statusWeb = 0;
        String errLabel = activity.getResources().getString(R.string.error) + ": ";

        try {
            // The product is addressed by table id plus item id, and the body carries only price
            // and description.
            statusWeb = ApiClient.getInstance()
                    .updateProduct(menuController.getTable().getId(),
                            item.getId(),
                            RequestBuilder.updateProductRequest(price, descr));

            switch (statusWeb) {
                case 200: // ok
                    return "Operazione eseguita, ricaricare il locale";
                case 500: // errore server
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_general);
                    break;
                case 501: // errore sql
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_sql);
                    break;
                case 502: // errore IOException
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_io);
                    break;
                case 503: // errore Db mapping
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_mapping);
                    break;
                case 504: // errore di parsing
                    msg = errLabel + activity.getResources()
                            .getString(R.string.err_server_parse);
                    break;
            }
        } catch (JsonProcessingException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources()
                    .getString(R.string.err_server_data);
        } catch (IOException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources()
                    .getString(R.string.err_server_data);
        } catch (NullPointerException e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources().getString(R.string.err_data_null);
        } catch (Exception e) {
            Log.e("MenuMgrController", e.getMessage(), e);
            msg = errLabel + activity.getResources().getString(R.string.err_data);
        }
        return msg;
    }
}
