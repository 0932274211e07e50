/*
 * Pair of texts, both null until set, read as a list from server JSON by
 * ResponseParser.parseFieldValues.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * A field and its value, both text (e.g. a place id and its name).
 */
public class FieldValue {
    private String field = null, value = null;

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
