/*
 * Reply read by ResponseParser.parseOrderResponse. CallWaiterTask treats code 200 as success and
 * shows ordNum; for any other code it shows message.
 */
package it.veltalix.charlieqr.model.pojo;

/**
 * Reply to a sent order. message starts as "" so a code without a message still reads non-null.
 */
public class OrderResponse {
    /**
     * Stays 0 if the JSON lacks it, and CallWaiterTask counts that as a failure.
     */
    private int code = 0;
    private int ordNum = 0;
    private String message = "";

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getOrdNum() {
        return ordNum;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOrdNum(int ordNum) {
        this.ordNum = ordNum;
    }
}
