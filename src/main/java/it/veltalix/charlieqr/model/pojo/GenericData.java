/*
 * Holds one key and value string pair tied to a place id. Key and value start empty, placeId
 * starts at -1, and the setters store values unchecked.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * Dati generici
 */
public class GenericData {

    private int placeId = -1;
    private String key = "", value = "";

    public String getKey() {
        return key;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getValue() {
        return value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
