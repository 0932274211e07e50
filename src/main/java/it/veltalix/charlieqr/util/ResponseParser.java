/*
 * Reads server JSON into pojos with one shared ObjectMapper that skips unknown properties, so
 * extra fields in a reply do not stop parsing. Each method is a single readValue call. Lists go
 * through parseList, which builds the List type at run time. Bad JSON or a wrong type reaches the
 * caller as an IOException.
 */
package it.veltalix.charlieqr.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.model.pojo.DeliveryAddress;
import it.veltalix.charlieqr.model.pojo.DistanceResult;
import it.veltalix.charlieqr.model.pojo.FieldValue;
import it.veltalix.charlieqr.model.pojo.OrderResponse;
import it.veltalix.charlieqr.model.pojo.Place;

/**
 * Converte le risposte JSON del server nei pojo (le proprietà sconosciute sono ignorate).
 */
public final class ResponseParser {

    /**
     * For example, {"code":200,"ordNum":5,"extra":1} still fills OrderResponse. Missing properties
     * keep the pojo's starting values, such as message "".
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ResponseParser() {
    }

    public static Customer parseCustomer(String json) throws IOException {
        return mapper.readValue(json, Customer.class);
    }

    public static DistanceResult parseDistanceResult(String json) throws IOException {
        return mapper.readValue(json, DistanceResult.class);
    }

    public static OrderResponse parseOrderResponse(String json) throws IOException {
        return mapper.readValue(json, OrderResponse.class);
    }

    public static List<FieldValue> parseFieldValues(String json) throws IOException {
        return parseList(json, FieldValue.class);
    }

    /**
     * {"version":n}; only getVersion() is read.
     */
    public static Place parseVersion(String json) throws IOException {
        // Reads into the same Place class as parsePlace.
        return mapper.readValue(json, Place.class);
    }

    public static DeliveryAddress parseAddress(String json) throws IOException {
        return mapper.readValue(json, DeliveryAddress.class);
    }

    public static Place parsePlace(String json) throws IOException {
        return mapper.readValue(json, Place.class);
    }

    /**
     * The collection type is built at run time because List<T>.class cannot be written under
     * erasure. For example, [{"field":"1","value":"A"}] with FieldValue gives one pair.
     */
    public static <T> List<T> parseList(String json, Class<T> type) throws IOException {
        return mapper.readValue(json,
                mapper.getTypeFactory().constructCollectionType(List.class, type));
    }
}
