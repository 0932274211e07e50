package it.veltalix.charlieqr.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.MenuTexts;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.menu.VariationLoader;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.CustomerLogin;
import it.veltalix.charlieqr.model.pojo.DistanceResult;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.OrderResponse;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.util.QrData;
import it.veltalix.charlieqr.util.RequestBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Facciata singleton dell'app: menu caricato, ordine corrente, QR, clienti, sessione del gestore.
 */
public class AppController {

    private static AppController instance = null;

    private final CustomerSession customers = new CustomerSession();
    private final MessageBuilder messages = new MessageBuilder();
    private OrderController orders = new OrderController();
    private MenuController orderFlow;
    private QrData qrData;
    private String serverUrl;
    private Item session;
    private MenuTexts generalTexts;
    private boolean offlineMode;

    public static AppController getInstance() {
        if (instance == null) {
            instance = new AppController();
        }
        return instance;
    }

    private AppController() {
    }

    // <editor-fold desc="MENU, ORDINE, QR">
    public MenuController getOrderFlow() {
        return orderFlow;
    }

    public Order getOrder() {
        return orders.getOrder();
    }

    public QrData getQrData() {
        return qrData;
    }

    public void setQrData(QrData qrData) {
        this.qrData = qrData;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Carica il locale con un nuovo VariationLoader, sempre come ricarica attiva.
     * force forza lo scarico dei prodotti, complete è il caricamento completo.
     */
    public void loadMenu(Activity activity, int placeId, boolean force, boolean complete,
                         MenuController.MenuCallback callback) {
        defaultServerUrl(activity);
        orderFlow = new VariationLoader(placeId);
        orderFlow.setLanguage(getLanguageTag());
        orderFlow.setCallback(callback);
        orderFlow.reloadMenu(activity, force, complete);
    }

    // l'ordine corrente appartiene al locale, con una lista prodotti mai nulla
    public void setPlaceId(int placeId) {
        Order order = orders.getOrder();
        if (order == null || order.getPlaceId() != placeId) {
            orders.createOrder(placeId);
            order = orders.getOrder();
        }
        if (order.getProducts() == null) {
            order.setProducts(new ArrayList<>());
        }
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void validateOrder(Activity activity) throws OrderException {
        Table table = orderFlow.getTable();
        // con login "none" la posizione non è mai richiesta
        if ("none".equals(table.getLoginType())) {
            orders.validateWithLocation(activity, true);
        } else {
            orders.validateOrder(activity);
        }
    }

    // una risposta diversa da 200 è marcata "ERROR#", come la legge OrderActivity
    public OrderResponse sendOrder(Activity activity) {
        OrderResponse response = orders.sendOrder(activity);
        if (response.getCode() != 200) {
            response.setMessage("ERROR#" + (response.getMessage() == null ? "" : response.getMessage()));
        }
        return response;
    }

    // ordine di un solo prodotto "chiamata" per il tavolo corrente, poi ripristina l'ordine
    public OrderResponse callWaiter(Activity activity) {
        Table table = orderFlow.getTable();
        Order current = orders.getOrder();
        Customer customer = customers.getCustomer();
        String mail = customer != null ? customer.getMail() : (current != null ? current.getMail() : null);
        // la mail data dall'ospite a un ordine precedente, salvata da OrderActivity
        if (mail == null || mail.isEmpty()) {
            mail = readUserData(activity).get("mail");
        }
        // con login "none" l'ordine porta la mail del locale, come in OrderActivity
        if ((mail == null || mail.isEmpty()) && "none".equals(table.getLoginType())) {
            mail = table.getMail();
        }
        orders.addProductToOrder(table.getId(), current == null ? 0 : current.getTavNum(),
                current == null ? 0 : current.getTavBis(), mail, table.getCallProductId());
        try {
            validateOrder(activity);
            return orders.sendOrder(activity);
        } catch (OrderException e) {
            OrderResponse response = new OrderResponse();
            response.setCode(500);
            response.setMessage("ERROR#" + e.getMessage());
            return response;
        } finally {
            orders.restorePreviousOrder();
        }
    }

    public DistanceResult requestDistance(Activity activity, String address, String city, String prov) {
        Customer customer = customers.getCustomer();
        return orders.requestDistance(activity, orderFlow.getTable().getId(),
                customer == null ? null : customer.getMail(), address, city, prov);
    }
    // </editor-fold>

    // <editor-fold desc="GESTORE">
    public Item getSession() {
        return session;
    }

    public void logoutAccount() {
        session = null;
    }

    public boolean login(Activity activity, int placeId, String user, String encPwd) throws IOException {
        CustomerLogin login = new CustomerLogin();
        login.setMail(user);
        login.setPwd(encPwd);
        if (ApiClient.getInstance().loginLocale(placeId, RequestBuilder.fromLogin(login)) != HttpURLConnection.HTTP_OK) {
            return false;
        }
        session = new Account(placeId, user, false, Roles.Role.MANAGER);
        return true;
    }

    public void resetSession() {
        orders = new OrderController();
        qrData = null;
        offlineMode = false;
        session = null;
    }

    public int uploadProductImage(Menu product, File file) throws IOException {
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            data = DataController.readAll(in);
        }
        return ApiClient.getInstance().uploadProductImage(
                RequestBuilder.fromProductImage(product.getPlaceId(), product.getId(), data));
    }

    public String insertProduct(Activity activity, Category category, double price, String descr) {
        return messages.insertProduct(activity, orderFlow, category, price, descr);
    }

    public String updateProduct(Activity activity, Menu product, double price, String descr) {
        return messages.updateProduct(activity, orderFlow, product, price, descr);
    }

    public String deleteProduct(Activity activity, Menu product) {
        return messages.deleteProduct(activity, orderFlow, product);
    }
    // </editor-fold>

    // <editor-fold desc="TESTI, SERVER">
    public void initGeneralTexts(Activity activity) {
        defaultServerUrl(activity);
        generalTexts = new MenuTexts(activity);
    }

    public MenuTexts getGeneralTexts() {
        return generalTexts;
    }

    public String getLanguageTag() {
        return Locale.getDefault().toLanguageTag();
    }

    public String fetchAppVersion() throws IOException {
        return ApiClient.getInstance().getAppVersion();
    }

    private void defaultServerUrl(Context context) {
        if (serverUrl == null) {
            serverUrl = context.getString(R.string.server_url);
        }
    }
    // </editor-fold>

    // <editor-fold desc="CLIENTI">
    public Customer getCustomer() {
        return customers.getCustomer();
    }

    public Customer loginCustomer(String mail, String pwd) throws AuthException, IOException {
        CustomerLogin login = customerLogin(mail);
        login.setPwd(pwd);
        return customers.login(login);
    }

    public Boolean customerExists(String mail) throws AuthException, IOException {
        return customers.verifyAccess(customerLogin(mail));
    }

    public Customer requestNewCode(String mail) throws AuthException, IOException {
        return customers.requestNewCode(customerLogin(mail));
    }

    public Customer verifyCustomerCode(String mail, String code) throws AuthException, IOException {
        CustomerLogin login = customerLogin(mail);
        login.setCode(code);
        return customers.verifyCode(login);
    }

    public Customer registerCustomer(String mail, String mobile, String pwd, String name, String surname)
            throws AuthException, IOException {
        CustomerLogin login = customerLogin(mail);
        login.setTel(mobile);
        login.setPwd(pwd);
        login.setName(name);
        login.setSurname(surname);
        return customers.register(login);
    }

    public Customer updateCustomer(Customer customer) throws IOException {
        return customers.refreshCustomer(customer);
    }

    private static CustomerLogin customerLogin(String mail) {
        CustomerLogin login = new CustomerLogin();
        login.setMail(mail);
        return login;
    }
    // </editor-fold>

    // <editor-fold desc="DATI UTENTE (SharedPreferences)">
    private static SharedPreferences userData(Context context) {
        return context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
    }

    public boolean hasUserData(Context context) {
        return !userData(context).getAll().isEmpty();
    }

    public Map<String, String> readUserData(Context context) {
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, ?> e : userData(context).getAll().entrySet()) {
            data.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return data;
    }

    public void saveUserData(Context context, Map<String, String> data) {
        SharedPreferences.Editor editor = userData(context).edit().clear();
        for (Map.Entry<String, String> e : data.entrySet()) {
            editor.putString(e.getKey(), e.getValue());
        }
        editor.apply();
    }

    public void deleteUserData(Context context) {
        userData(context).edit().clear().apply();
    }
    // </editor-fold>
}
