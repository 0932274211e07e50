/*
 * Holds the order being built for a place, sends it to the server through the ApiClient singleton,
 * and keeps a one-step undo slot. An order is started by createOrder or addProductToOrder;
 * validateOrder or validateWithLocation then fill in coordinates and an app build tag and check
 * the mail; sendOrder drops zero-quantity lines, posts the order and turns the reply code into a
 * message. Validation and sending both read currentOrder, so one of the two creators must run
 * first: otherwise validateWithLocation throws a NullPointerException and sendOrder reports a 500.
 * requestDistance builds its own request and touches neither held order.
 */
package it.veltalix.charlieqr.data;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.model.pojo.DistanceRequest;
import it.veltalix.charlieqr.model.pojo.DistanceResult;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.OrderResponse;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.RequestBuilder;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class OrderController {

    /**
     * The order that validation and sending work on; null until createOrder or addProductToOrder
     * runs.
     */
    private Order currentOrder;
    private Order previousOrder;    // ordine precedente, ripristinabile

    OrderController() {
    }

    // ottiene la distanza dal server
    DistanceResult requestDistance(Activity activity, int placeId, String mail,
                                   String address, String city, String prov) {

        DistanceResult distanceVal = null;
        try {
            DistanceRequest distReq = new DistanceRequest();
            distReq.setPlaceId(placeId);
            distReq.setMail(mail);
            distReq.setAddress(address);
            distReq.setCity(city);
            distReq.setProv(prov);

            // Returns null both when the API answers null and when building, sending or parsing
            // throws, so callers can tell these cases apart only from the log.
            String jresp = ApiClient.getInstance().fetchLocaleDistance(RequestBuilder.buildDistanceRequest(distReq));
            if (jresp != null) {
                distanceVal = ResponseParser.parseDistanceResult(jresp);
            }
        } catch (Exception e) {
            Log.e("OrderController", e.getMessage(), e);
        }
        return distanceVal;
    }

    // controlla che l'ordine sia completo prima di inviarlo, tavolo e geoloc
    void validateOrder(Activity activity) throws OrderException {
        validateWithLocation(activity, false);
    }

    // rende validabile l'ordine anche se l'utente non ha geoloc
    // in questo caso toglie la geoloc, impostando quelle di default
    void validateWithLocation(Activity activity, boolean allowDefault) throws OrderException {

        // Only an order with a table number above zero needs the device position; 0 or below gets
        // the fixed default coordinates at once.
        if (currentOrder.getTavNum() > 0) {
            try {
                // rileva la geolocalizzazione della macchina
                Location location = LocationTracker.getInstance()
                        .getGpsLocation();
                // GPS is tried first, and the network provider only when GPS gives no fix.
                if (location == null) {
                    location = LocationTracker.getInstance()
                            .getNetworkLocation();
                }

                if (location != null) {
                    currentOrder.setLatitude(location.getLatitude());
                    currentOrder.setLongitude(location.getLongitude());
                } else {
                    if (!allowDefault) {
                        throw new OrderException(
                                activity.getResources().getString(R.string.err_ord_no_location));
                    } else {
                        // Fixed fallback pair, the same one the catch and the tavNum branch below
                        // write.
                        currentOrder.setLatitude(44.29488);
                        currentOrder.setLongitude(11.64346);
                    }
                }
            } catch (Exception e) {
                // This catch also receives the OrderException thrown just above, so without
                // allowDefault it is logged and thrown again as a new OrderException with the same
                // text.
                Log.d("OrderController", e.getMessage(), e);
                if (!allowDefault) {
                    throw new OrderException(
                            activity.getResources().getString(R.string.err_ord_no_location));
                } else {
                    currentOrder.setLatitude(44.29488);
                    currentOrder.setLongitude(11.64346);
                }
            }
        } else {
            currentOrder.setLatitude(44.29488);
            currentOrder.setLongitude(11.64346);
        }

        String appVer = Utils.getAppVersion(activity);
        try {
            // estrae il numero build
            appVer = appVer.split("b")[1];
            appVer = "a-" + Integer.parseInt(appVer);
        } catch (Exception e) {
            // altrimenti metti 0
            appVer = "a-0";
        }
        currentOrder.setAppVer(appVer);

        // l'ordine deve avere la mail del cliente
        if (currentOrder.getMail() == null || currentOrder.getMail().length() <= 0) {
            throw new OrderException(
                    activity.getResources().getString(R.string.err_ord_no_mail));
        }
    }

    // crea un nuovo ordine ma senza aggiungere nessun prodotto
    void createOrder(Integer placeId) {

        // nuovo ordine vuoto
        currentOrder = new Order();
        // previousOrder is left as it is, so a later restorePreviousOrder would replace this new
        // order with whatever was saved before.
        currentOrder.setPlaceId(placeId);
    }

    // crea un nuovo ordine con un solo prodotto, conservando il precedente
    void addProductToOrder(Integer placeId, int tavNum, int tavBis,
                           String mail, int productId) {

        // Only one level is kept: a second call overwrites the saved order, which can then no
        // longer be restored.
        previousOrder = currentOrder;

        // nuovo ordine vuoto
        currentOrder = new Order();
        currentOrder.setPlaceId(placeId);
        currentOrder.setTavNum(tavNum);
        currentOrder.setTavBis(tavBis);
        // imposta la mail del cliente
        if (mail != null) {
            currentOrder.setMail(mail);
        }

        // prepara un solo prodotto
        List<Product> orderProds = new ArrayList<>();
        Product prod = new Product();
        prod.setId(productId);
        prod.setPlaceId(placeId);
        // The single line carries quantity 1 and price 0; nothing in this class sets a real price.
        prod.setPrice(0d);
        prod.setQta(1);
        orderProds.add(prod);
        currentOrder.setProducts(orderProds);
    }

    Order getOrder() {
        return currentOrder;
    }

    void restorePreviousOrder() {
        // Does nothing when no order is saved; a restore empties the slot, so a second restore in
        // a row does nothing.
        if (previousOrder != null) {
            currentOrder = null;
            currentOrder = previousOrder;
            previousOrder = null;
        }
    }

    // invia al server l'ordine corrente, togliendo i prodotti con quantità zero
    OrderResponse sendOrder(Activity activity) {

        OrderResponse response = new OrderResponse();

        try {
            int statusWeb = 0;
            // Zero-quantity lines are gathered first and removed afterwards, since removing from
            // the list inside the for-each loop could throw ConcurrentModificationException; the
            // removal changes currentOrder's own product list.
            List<Product> noItem = new Vector<>();
            for (Product product : currentOrder.getProducts()) {
                if (product.getQta() == 0) {
                    noItem.add(product);
                }
            }
            currentOrder.getProducts().removeAll(noItem);

            // prova a mandare l'ordine al server
            String jresp = ApiClient.getInstance().sendOrder(
                    RequestBuilder.fromOrder(currentOrder));
            // Preset to 500 so that a null reply falls into the server-error case; a parsed reply
            // replaces the whole response object.
            response.setCode(500);

            if (jresp != null) {
                response = ResponseParser.parseOrderResponse(jresp);
            }

            statusWeb = response.getCode();
            String msg;
            // Codes other than 200 and 500 to 504 keep whatever message the parsed reply carried.
            switch (statusWeb) {
                case 200: // ok
                    response.setMessage(
                            activity.getResources().getString(R.string.task_send_ok));
                    // OrderUtils.clearOrder is applied to the held order only on a 200 reply;
                    // every other code leaves it as it is.
                    OrderUtils.clearOrder(currentOrder);
                    break;
                case 500: // errore server
                    msg = activity.getResources().getString(R.string.error) + ": ";
                    msg += activity.getResources().getString(R.string.err_server_general);
                    response.setMessage(msg);
                    break;
                case 501: // errore sql
                    msg = activity.getResources().getString(R.string.error) + ": ";
                    msg += activity.getResources().getString(R.string.err_server_sql);
                    response.setMessage(msg);
                    break;
                case 502: // errore IOException
                    msg = activity.getResources().getString(R.string.error) + ": ";
                    msg += activity.getResources().getString(R.string.err_server_io);
                    response.setMessage(msg);
                    break;
                case 503: // errore Db mapping
                    msg = activity.getResources().getString(R.string.error) + ": ";
                    msg += activity.getResources().getString(R.string.err_server_mapping);
                    response.setMessage(msg);
                    break;
                case 504: // errore di parsing
                    msg = activity.getResources().getString(R.string.error) + ": ";
                    msg += activity.getResources().getString(R.string.err_server_parse);
                    response.setMessage(msg);
                    break;
            }

        } catch (Exception e) {
            Log.e("OrderController", e.getMessage(), e);
            // a failure before or while reading the answer is reported as a server error
            response.setCode(500);
            response.setMessage(activity.getResources().getString(R.string.error) + ": "
                    + activity.getResources().getString(R.string.err_server_general));
        }
        return response;
    }

}
