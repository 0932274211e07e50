// Stand-in of the place's server, for development and tests: it replaces the real backend that
// network/ApiClient talks to, answering the same relative paths from the data in stubs/backend/data
// (copied into memory at start, so every start begins from the same data).
package backend;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.veltalix.charlieqr.model.pojo.Category;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.CustomerLogin;
import it.veltalix.charlieqr.model.pojo.DeliveryAddress;
import it.veltalix.charlieqr.model.pojo.DistanceRequest;
import it.veltalix.charlieqr.model.pojo.DistanceResult;
import it.veltalix.charlieqr.model.pojo.FieldValue;
import it.veltalix.charlieqr.model.pojo.GenericData;
import it.veltalix.charlieqr.model.pojo.Option;
import it.veltalix.charlieqr.model.pojo.OrderResponse;
import it.veltalix.charlieqr.model.pojo.Place;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.model.pojo.RelCatProd;
import it.veltalix.charlieqr.model.pojo.RelOptCatProd;
import it.veltalix.charlieqr.model.pojo.TakeAwayDate;
import it.veltalix.charlieqr.model.pojo.TakeAwayTime;
import it.veltalix.charlieqr.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class BackendServer {

    private static final ObjectMapper JSON = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).build();
    private static final String TYPE_JSON = "application/json; charset=utf-8";

    private record Reply(int status, String type, byte[] body) { }

    /** A customer account: the Customer the app reads plus what only the server knows. */
    private static class Account {
        final Customer customer = new Customer();
        String pwd, code;
        boolean verified;
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final JsonNode settings;        // managers, addresses, groups
    private final List<Place> places;
    private final List<Category> categories;
    private final List<Product> products;
    private final List<Option> options;
    private final List<RelCatProd> prodCat;
    private final List<RelOptCatProd> optCatProd;
    private final List<TakeAwayTime> times;
    private final Map<Integer, String[]> texts;                     // entity id -> {it, en}
    private final Map<Integer, Map<String, String[]>> genericData;  // place id -> key -> {it, en}
    private final Map<String, byte[]> assets = new HashMap<>();     // "<place>/<cat|prod>/<file>"
    private final Map<String, Account> customers = new LinkedHashMap<>();
    private final Map<Integer, Integer> orderNumbers = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private String appVersion;
    private Matcher m;

    private BackendServer(int port, Path data) throws IOException {
        settings = JSON.readTree(data.resolve("server.json").toFile());
        appVersion = settings.path("appVersion").asText();
        places = list(JSON.readTree(data.resolve("places.json").toFile()), Place.class);
        JsonNode menu = JSON.readTree(data.resolve("menu.json").toFile());
        categories = list(menu.get("categories"), Category.class);
        products = list(menu.get("products"), Product.class);
        options = list(menu.get("options"), Option.class);
        prodCat = list(menu.get("prodcat"), RelCatProd.class);
        optCatProd = list(menu.get("varcatprod"), RelOptCatProd.class);
        times = list(menu.get("takeAwayTimes"), TakeAwayTime.class);
        texts = new HashMap<>();
        for (Map.Entry<String, JsonNode> e : menu.get("texts").properties()) {
            texts.put(Integer.valueOf(e.getKey()), JSON.convertValue(e.getValue(), String[].class));
        }
        genericData = new HashMap<>();
        for (Map.Entry<String, JsonNode> e : menu.get("genericdata").properties()) {
            Map<String, String[]> keys = new LinkedHashMap<>();
            e.getValue().properties().forEach(k -> keys.put(k.getKey(), JSON.convertValue(k.getValue(), String[].class)));
            genericData.put(Integer.valueOf(e.getKey()), keys);
        }
        Path dir = data.resolve("menu");
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                assets.put(dir.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private static <T> List<T> list(JsonNode node, Class<T> type) {
        return new ArrayList<>(JSON.convertValue(node, JSON.getTypeFactory().constructCollectionType(List.class, type)));
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with fresh data from -Dbackend.data or stubs/backend/data. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Paths.get(System.getProperty("backend.data", "stubs/backend/data")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last verification code "mailed" to the customer, or null. */
    public synchronized String lastVerificationCode(String mail) {
        Account a = customers.get(key(mail));
        return a == null ? null : a.code;
    }

    public synchronized void setAppVersion(String version) {
        appVersion = version;
    }

    /** The orders received so far, as sent, each with its "ordNum". */
    public synchronized List<Map<String, Object>> orders() {
        return new ArrayList<>(orders);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + s.getBaseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = "POST".equals(ex.getRequestMethod()) ? post(path, body) : get(path);
            }
        } catch (Exception e) {
            System.out.println("[error] " + ex.getRequestMethod() + " " + path + ": " + e);
            r = status(500);
        }
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private boolean is(String regex, String path) {
        m = Pattern.compile(regex).matcher(path);
        return m.matches();
    }

    private int g(int group) {
        return Integer.parseInt(m.group(group));
    }

    private Reply get(String path) throws IOException {
        if (path.equals("sys/app/droid/version")) return text(200, "text/plain; charset=utf-8", appVersion);
        if (is("locali/locale/uvm/(\\d+)", path)) return place(g(1)) == null ? status(404) : json(Map.of("version", place(g(1)).getVersion()));
        if (is("locali/locale/(\\d+)", path)) return place(g(1)) == null ? status(404) : json(place(g(1)));
        if (is("locali/gruppo/(\\d+)", path)) return json(group(g(1)));
        if (is("locali/locale/genericdata/(\\d+)", path)) return json(genericData(g(1)));
        if (is("locali/locale/tad/(\\d+)", path)) return json(dates(g(1)));
        if (is("locali/locale/tat/(\\d+)", path)) return json(of(times, TakeAwayTime::getPlaceId, g(1)));
        if (is("menu/cat/(\\d+)", path)) return json(of(categories, Category::getPlaceId, g(1)));
        if (is("menu/prod/(\\d+)/[01]", path)) return json(of(products, Product::getPlaceId, g(1)));
        if (is("menu/var/(\\d+)", path)) return json(of(options, Option::getPlaceId, g(1)));
        if (is("menu/prodcat/(\\d+)", path)) return json(of(prodCat, RelCatProd::getPlaceId, g(1)));
        if (is("menu/varcatprod/(\\d+)", path)) return json(of(optCatProd, RelOptCatProd::getPlaceId, g(1)));
        if (is("menu/cat/desc/(\\d+)", path)) return json(descriptions(g(1), of(categories, Category::getPlaceId, g(1)).stream().map(Category::getId).toList()));
        if (is("menu/prod/desc/(\\d+)", path)) return json(descriptions(g(1), of(products, Product::getPlaceId, g(1)).stream().map(Product::getId).toList()));
        if (is("menu/var/desc/(\\d+)", path)) return json(descriptions(g(1), of(options, Option::getPlaceId, g(1)).stream().map(Option::getId).toList()));
        if (is("value/locale/(\\d+)/prod/(\\d+)/(img|scheda)", path)) {
            Product p = product(g(1), g(2));
            boolean img = m.group(3).equals("img");
            byte[] data = p == null ? null : asset(g(1) + "/prod/" + (img ? p.getId() + "_en_" + p.getImageVer() + ".eps" : p.getId() + "_" + p.getSheetVer() + ".epi"));
            if (data == null) return status(404);
            return img ? text(200, "text/plain", Base64.getEncoder().encodeToString(data)) : new Reply(200, "text/html; charset=utf-8", data);
        }
        if (is("data/menu/(\\d+/(cat|prod)/[^/]+)", path)) {
            byte[] data = asset(m.group(1));
            return data == null ? status(404) : new Reply(200, "application/octet-stream", data);
        }
        if (is("menumanager/locale/(\\d+)/prod/(\\d+)", path)) return status(deleteProduct(g(1), g(2)));
        return status(404);
    }

    private Reply post(String path, byte[] body) throws IOException {
        switch (path) {
            case "account/customer/add": return json(addCustomer(JSON.readValue(body, CustomerLogin.class)));
            case "account/customer/verify": return json(verifyCustomer(JSON.readValue(body, CustomerLogin.class)));
            case "account/customer/newcode": return json(newCode(JSON.readValue(body, CustomerLogin.class)));
            case "account/customer/login": return json(loginCustomer(JSON.readValue(body, CustomerLogin.class)));
            case "account/customer/forgot/pwd": return status(forgotPassword(JSON.readValue(body, CustomerLogin.class)));
            case "account/customer/upd": return json(updateCustomer(JSON.readValue(body, Customer.class)));
            case "menu/ordine": return json(order(body));
            case "locali/locale/dist": return json(distance(JSON.readValue(body, DistanceRequest.class)));
            case "locali/locale/address/str": {
                DistanceRequest q = JSON.readValue(body, DistanceRequest.class);
                return json(address(findAddress(q.getAddress(), q.getCity()), number(q.getAddress())));
            }
            case "locali/locale/address/gps": {
                DistanceRequest q = JSON.readValue(body, DistanceRequest.class);
                return json(address(nearestAddress(q.getLatitude(), q.getLongitude()), null));
            }
            case "menumanager/prod/neweimage": return status(newImage(JSON.readTree(body)));
        }
        if (is("account/locale/(\\d+)/login", path)) return status(loginManager(g(1), JSON.readTree(body)));
        if (is("menumanager/locale/(\\d+)/newprod", path)) return status(newProduct(g(1), body));
        if (is("menumanager/locale/(\\d+)/prod/(\\d+)", path)) return text(200, "text/plain", String.valueOf(updateProduct(g(1), g(2), body)));
        return status(404);
    }

    // --- places and menu ---

    private Place place(int id) {
        return places.stream().filter(p -> p.getId() == id).findFirst().orElse(null);
    }

    private Product product(int placeId, int id) {
        return products.stream().filter(p -> p.getPlaceId() == placeId && p.getId() == id).findFirst().orElse(null);
    }

    private static <T> List<T> of(List<T> items, Function<T, Integer> placeOf, int placeId) {
        return items.stream().filter(x -> placeOf.apply(x) == placeId).toList();
    }

    private List<FieldValue> group(int groupId) {
        List<FieldValue> out = new ArrayList<>();
        for (JsonNode id : settings.path("groups").path(String.valueOf(groupId))) {
            FieldValue f = new FieldValue();
            f.setField(id.asText());
            f.setValue(place(id.asInt()) == null ? "" : place(id.asInt()).getName());
            out.add(f);
        }
        return out;
    }

    private List<GenericData> genericData(int placeId) {
        List<GenericData> out = new ArrayList<>();
        genericData.getOrDefault(placeId, Map.of()).forEach((k, v) -> {
            out.add(row(placeId, k + "_IT", v[0]));
            out.add(row(placeId, k + "_EN", v[1]));
        });
        return out;
    }

    private List<GenericData> descriptions(int placeId, List<Integer> ids) {
        List<GenericData> out = new ArrayList<>();
        for (int id : ids) {
            String[] t = texts.get(id);
            if (t == null) continue;
            out.add(row(placeId, id + "_it-IT", t[0]));
            out.add(row(placeId, id + "_en-US", t[1]));
        }
        return out;
    }

    private static GenericData row(int placeId, String key, String value) {
        GenericData d = new GenericData();
        d.setPlaceId(placeId);
        d.setKey(key);
        d.setValue(value);
        return d;
    }

    private List<TakeAwayDate> dates(int placeId) {
        List<TakeAwayDate> out = new ArrayList<>();
        for (int i = 0; place(placeId) != null && i < 7; i++) {
            TakeAwayDate d = new TakeAwayDate();
            d.setPlaceId(placeId);
            d.setDate(LocalDate.now().plusDays(i).toString());
            out.add(d);
        }
        return out;
    }

    /** A product image asked in a language without its own file falls back to the English one. */
    private byte[] asset(String key) {
        byte[] data = assets.get(key);
        return data != null ? data : assets.get(key.replaceFirst("/prod/(\\d+)_[a-z]*_(\\d+)\\.eps$", "/prod/$1_en_$2.eps"));
    }

    // --- customers ---

    private static String key(String mail) {
        return mail == null ? "" : mail.trim().toLowerCase(Locale.ROOT);
    }

    private static Customer reply(String mail, int status) {
        Customer c = new Customer();
        c.setMail(mail);
        c.setLoginStatus(status);
        return c;
    }

    private Customer reply(Account a, int status) {
        a.customer.setLoginStatus(status);
        return a.customer;
    }

    private void sendCode(Account a) {
        a.code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("[mail to " + a.customer.getMail() + "] CharlieQR verification code: " + a.code);
    }

    private Customer addCustomer(CustomerLogin l) {
        if (customers.containsKey(key(l.getMail()))) return reply(l.getMail(), -4);
        Account a = new Account();
        a.customer.setId(customers.size() + 1);
        a.customer.setMail(l.getMail().trim());
        a.customer.setName(l.getName());
        a.customer.setSurname(l.getSurname());
        a.customer.setTel(l.getTel());
        a.pwd = l.getPwd();
        customers.put(key(l.getMail()), a);
        sendCode(a);
        return reply(a, 0);
    }

    private Customer verifyCustomer(CustomerLogin l) {
        Account a = customers.get(key(l.getMail()));
        if (a == null) return reply(l.getMail(), -1);
        if (a.code == null || !a.code.equals(l.getCode() == null ? null : l.getCode().trim())) return reply(a, -2);
        a.verified = true;
        return reply(a, 1);
    }

    private Customer newCode(CustomerLogin l) {
        Account a = customers.get(key(l.getMail()));
        if (a == null) return reply(l.getMail(), -1);
        sendCode(a);
        return reply(a, 0);
    }

    private Customer loginCustomer(CustomerLogin l) {
        Account a = customers.get(key(l.getMail()));
        if (a == null) return reply(l.getMail(), -1);
        if (!a.pwd.equals(l.getPwd())) return reply(a, -2);
        return reply(a, a.verified ? 1 : 0);
    }

    private int forgotPassword(CustomerLogin l) {
        Account a = customers.get(key(l.getMail()));
        if (a == null) return 404;
        System.out.println("[mail to " + a.customer.getMail() + "] CharlieQR password: " + a.pwd);
        return 200;
    }

    private Customer updateCustomer(Customer u) {
        Account a = customers.get(key(u.getMail()));
        if (a == null) return reply(u.getMail(), -1);
        Customer c = a.customer;
        c.setName(u.getName());
        c.setSurname(u.getSurname());
        c.setTel(u.getTel());
        c.setAddress(u.getAddress());
        c.setAddressNum(u.getAddressNum());
        c.setCity(u.getCity());
        c.setProv(u.getProv());
        c.setDoorbell(u.getDoorbell());
        c.setNote(u.getNote());
        return reply(a, a.verified ? 1 : 0);
    }

    // --- manager ---

    private int loginManager(int placeId, JsonNode l) {
        for (JsonNode mg : settings.path("managers")) {
            if (mg.path("placeId").asInt() == placeId && mg.path("user").asText().equals(l.path("mail").asText())) {
                try {
                    return mg.path("password").asText().equals(Utils.decryptWithDefaultKey(l.path("pwd").asText())) ? 200 : 401;
                } catch (RuntimeException e) {
                    return 401;
                }
            }
        }
        return 401;
    }

    private void raiseVersion(Place p) {
        p.setVersion(p.getVersion() + 1);
        System.out.println("[menu] place " + p.getId() + " now at version " + p.getVersion());
    }

    private int newProduct(int placeId, byte[] body) {
        Place place = place(placeId);
        JsonNode b;
        try {
            b = JSON.readTree(body);
        } catch (IOException e) {
            return 504;
        }
        int catId = b.path("catId").asInt(-1);
        if (place == null || categories.stream().noneMatch(c -> c.getPlaceId() == placeId && c.getId() == catId)) return 503;
        Product p = new Product();
        p.setPlaceId(placeId);
        int id = of(products, Product::getPlaceId, placeId).stream().mapToInt(Product::getId).max().orElse(placeId * 100) + 1;
        while (taken(id)) id++;
        p.setId(id);
        p.setImageVer(0);
        p.setSheetVer(0);
        p.setPrice(b.path("price").asDouble());
        p.setSortOrder(of(products, Product::getPlaceId, placeId).stream().mapToInt(x -> x.getSortOrder() == null ? 0 : x.getSortOrder()).max().orElse(0) + 1);
        products.add(p);
        prodCat.add(new RelCatProd(placeId, p.getId(), catId));
        String descr = b.path("descr").asText("");
        texts.put(p.getId(), new String[] {descr, descr});
        raiseVersion(place);
        return 200;
    }

    private boolean taken(int id) {
        return texts.containsKey(id) || products.stream().anyMatch(x -> x.getId() == id);
    }

    private int updateProduct(int placeId, int id, byte[] body) {
        Product p = product(placeId, id);
        if (p == null) return 503;
        JsonNode b;
        try {
            b = JSON.readTree(body);
        } catch (IOException e) {
            return 504;
        }
        if (b.has("price")) p.setPrice(b.path("price").asDouble());
        String descr = b.path("descr").asText("");
        if (!descr.isBlank()) texts.put(id, new String[] {descr, descr});
        raiseVersion(place(placeId));
        return 200;
    }

    private int deleteProduct(int placeId, int id) {
        Product p = product(placeId, id);
        if (p == null) return 500;
        products.remove(p);
        prodCat.removeIf(r -> r.getPlaceId() == placeId && r.getProdId() == id);
        optCatProd.removeIf(r -> r.getPlaceId() == placeId && r.getProdId() == id);
        texts.remove(id);
        raiseVersion(place(placeId));
        return 200;
    }

    private int newImage(JsonNode b) {
        int placeId = b.path("placeId").asInt(-1);
        Product p = product(placeId, b.path("prodId").asInt(-1));
        if (p == null) return 501;
        byte[] image;
        try {
            image = Base64.getDecoder().decode(b.path("image").asText(""));
        } catch (IllegalArgumentException e) {
            return 504;
        }
        if (image.length == 0) return 504;
        // the new image replaces the old one: the app reloads the card through the path it knows,
        // whose miss falls back to value/locale/<p>/prod/<id>/img
        assets.keySet().removeIf(k -> k.matches(placeId + "/prod/" + p.getId() + "_[a-z]*_\\d*\\.eps"));
        p.setImageVer((p.getImageVer() == null ? 0 : p.getImageVer()) + 1);
        for (String lang : Arrays.asList("it", "en")) {
            assets.put(placeId + "/prod/" + p.getId() + "_" + lang + "_" + p.getImageVer() + ".eps", image);
        }
        raiseVersion(place(placeId));
        return 200;
    }

    // --- orders ---

    @SuppressWarnings("unchecked")
    private OrderResponse order(byte[] body) {
        OrderResponse r = new OrderResponse();
        JsonNode o;
        try {
            o = JSON.readTree(body);
        } catch (IOException e) {
            r.setCode(504);
            return r;
        }
        Place place = place(o.path("placeId").asInt(-1));
        if (place == null) {
            r.setCode(503);
            return r;
        }
        for (JsonNode line : o.path("products")) {
            int id = line.path("id").asInt(-1);
            boolean known = product(place.getId(), id) != null || Integer.valueOf(id).equals(place.getCallProdId());
            for (JsonNode opt : line.path("options")) {
                known &= options.stream().anyMatch(x -> x.getPlaceId() == place.getId() && x.getId() == opt.path("id").asInt());
            }
            if (!known) {
                r.setCode(504);
                return r;
            }
        }
        int num = orderNumbers.merge(place.getId(), 1, Integer::sum);
        Map<String, Object> kept = JSON.convertValue(o, LinkedHashMap.class);
        kept.put("ordNum", num);
        orders.add(kept);
        System.out.println("[order] place " + place.getId() + " n. " + num + ": " + o);
        r.setCode(200);
        r.setOrdNum(num);
        return r;
    }

    // --- addresses and distance ---

    /** The street of "Via Roma,12", "Via Roma, 12" or "Via Roma 12". */
    private static String street(String address) {
        String s = address == null ? "" : address.split(",")[0].trim();
        return s.replaceFirst("\\s+\\d+\\s*\\w?$", "").trim();
    }

    /** The house number of such an address, or "". */
    private static String number(String address) {
        if (address == null) return "";
        int comma = address.indexOf(',');
        if (comma >= 0) return address.substring(comma + 1).trim();
        Matcher n = Pattern.compile("\\s(\\d+\\s*\\w?)$").matcher(address.trim());
        return n.find() ? n.group(1) : "";
    }

    private JsonNode findAddress(String address, String city) {
        String street = street(address);
        for (JsonNode a : settings.path("addresses")) {
            if (a.path("address").asText().equalsIgnoreCase(street)
                    && (city == null || city.isBlank() || a.path("city").asText().equalsIgnoreCase(city.trim()))) {
                return a;
            }
        }
        return null;
    }

    private JsonNode nearestAddress(double lat, double lon) {
        JsonNode best = null;
        for (JsonNode a : settings.path("addresses")) {
            if (best == null || km(lat, lon, a) < km(lat, lon, best)) best = a;
        }
        return best;
    }

    /** The canonical form of a known address (empty fields when none), with the typed number if any. */
    private static DeliveryAddress address(JsonNode a, String typedNumber) {
        DeliveryAddress d = new DeliveryAddress();
        if (a != null) {
            d.setAddress(a.path("address").asText());
            d.setAddressNum(typedNumber == null || typedNumber.isBlank() ? a.path("addressNum").asText() : typedNumber);
            d.setCity(a.path("city").asText());
            d.setProv(a.path("prov").asText());
        }
        return d;
    }

    private static double km(double lat, double lon, JsonNode a) {
        double dLat = Math.toRadians(a.path("latitude").asDouble() - lat);
        double dLon = Math.toRadians(a.path("longitude").asDouble() - lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(a.path("latitude").asDouble())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private DistanceResult distance(DistanceRequest q) {
        DistanceResult r = new DistanceResult();
        Place place = place(q.getPlaceId());
        JsonNode a = findAddress(q.getAddress(), q.getCity());
        if (place == null || a == null) {
            r.setErrDesc(place == null ? "Locale sconosciuto" : "Indirizzo non trovato: " + q.getAddress() + " " + q.getCity());
            return r;
        }
        double km = km(place.getLatitude(), place.getLongitude(), a);
        long minutes = Math.round(km / 30.0 * 60.0);   // ~30 km/h in town
        r.setKm(String.format(Locale.ROOT, "%.1f", km));
        r.setEta(String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
        r.setDistMsg(r.getKm() + " km, " + r.getEta());
        return r;
    }

    // --- replies ---

    private static Reply json(Object value) throws IOException {
        return new Reply(200, TYPE_JSON, JSON.writeValueAsBytes(value));
    }

    private static Reply text(int status, String type, String text) {
        return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return new Reply(status, null, new byte[0]);
    }
}
