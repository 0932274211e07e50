/*
 * Turns request objects and small sets of fields into JSON strings with one shared Jackson
 * ObjectMapper. Pojos are written from their getters. Product requests are built as
 * LinkedHashMaps, so the keys come out in the order they were put. Every method throws
 * JsonProcessingException when writing fails.
 */
package it.veltalix.charlieqr.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.CustomerLogin;
import it.veltalix.charlieqr.model.pojo.DistanceRequest;
import it.veltalix.charlieqr.model.pojo.Order;

/**
 * Costruisce i corpi JSON delle richieste verso il server.
 */
public final class RequestBuilder {

    /**
     * One mapper is reused by every call; Jackson allows one configured mapper to write from
     * several threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private RequestBuilder() {
    }

    public static String fromLogin(CustomerLogin login) throws JsonProcessingException {
        return mapper.writeValueAsString(login);
    }

    public static String fromCustomer(Customer customer) throws JsonProcessingException {
        return mapper.writeValueAsString(customer);
    }

    public static String fromOrder(Order order) throws JsonProcessingException {
        return mapper.writeValueAsString(order);
    }

    public static String buildDistanceRequest(DistanceRequest request) throws JsonProcessingException {
        // Default inclusion applies, so DistanceRequest's empty strings, -1 and 0 values are all
        // written.
        return mapper.writeValueAsString(request);
    }

    /**
     * {"catId":..,"price":..,"descr":".."}
     */
    public static String addProductRequest(int catId, double price, String descr) throws JsonProcessingException {
        // LinkedHashMap keeps the put order in the output, which gives the key order in the
        // method's comment.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("catId", catId);
        body.put("price", price);
        // A null descr is written as JSON null.
        body.put("descr", descr);
        return mapper.writeValueAsString(body);
    }

    /**
     * {"price":..,"descr":".."}
     */
    public static String updateProductRequest(double price, String descr) throws JsonProcessingException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("price", price);
        body.put("descr", descr);
        return mapper.writeValueAsString(body);
    }

    /**
     * {"placeId":..,"prodId":..,"image":"<base64>"}
     */
    public static String fromProductImage(int placeId, int prodId, byte[] data) throws JsonProcessingException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("placeId", placeId);
        body.put("prodId", prodId);
        // Standard Base64 with padding and no line breaks. Every 3 bytes become 4 characters, so a
        // 300 KB image adds about 400 KB of text.
        body.put("image", Base64.getEncoder().encodeToString(data));
        return mapper.writeValueAsString(body);
    }
}
