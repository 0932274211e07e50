/*
 * Keeps one order's data: send date, place, text, summary, total, status and number. Its raw
 * status text is turned into an OrderStatus only when the status is read. There are no setters, so
 * every value is fixed by the constructor and never changes afterwards. OrderDateComparator sorts
 * records by their sendDate.
 */
package it.veltalix.charlieqr.menu;

/**
 * Rappresenta un ordine
 *
 */
public class OrderRecord {
    /**
     * Order snapshot. The status is kept as a raw string and mapped to OrderStatus only when read.
     */
    private String sendDate;
    @Deprecated
    private String payId;
    private int placeId;
    private String orderText;
    private String status;
    private double total;
    private String summary;
    private int orderNumber;

    /**
     * Specifica lo stato dell'ordine.
     */
    public enum OrderStatus {
        /**
         * getStatus returns this for any status text it does not recognise.
         */
        UNKNOW("UNKNOW"),
        UNSENT("UNSENT"),
        UNPAID("UNPAID"),
        PAID_UNSENT("PAID_UNSENT"),
        SENT("SENT"),
        PAID_SENT("PAID_SENT"),
        PAY_MALFUNCT("PAY_MALFUNCT");

        /**
         * Each string equals the constant's name, which is the form stored in status.
         */
        private final String value; //valore stringa corrispondente nell'enum

        OrderStatus(String value) {
            this.value = value;
        }

        /**
         * Returns the stored text, which is the same text getStatus matches. For example,
         * PAID_SENT gives "PAID_SENT", and a status saved from toString() reads back as the same
         * constant.
         */
        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * placeId comes before payId here, which is not the field order. Watch the order at call
     * sites.
     */
    public OrderRecord(String sendDate,
                 int placeId,
                 String payId,
                 String status,
                 String summary,
                 double total,
                 String orderText,
                 int orderNumber) {
        // Nothing is checked here. A bad status or a null date is kept as it is, and only shows up
        // later: getStatus gives UNKNOW, and OrderDateComparator sorts the record last.
        this.sendDate = sendDate;
        this.payId = payId;
        this.placeId = placeId;
        this.status = status;
        this.summary = summary;
        this.total = total;
        this.orderText = orderText;
        this.orderNumber = orderNumber;
    }

    public double getTotal() {
        return this.total;
    }

    /**
     * Restituisce la data di invio dell'ordine
     */
    public String getSendDate() {
        return sendDate;
    }

    /**
     * Restituisce il riepilogo dell'ordine
     */
    public String getSummary() {
        return summary;
    }

    public int getOrderNumber() { return orderNumber; }

    public String getPayId() {
        return payId;
    }

    public int getPlaceId() {
        return placeId;
    }

    public String getOrderText() {
        return orderText;
    }

    /**
     * Restituisce lo stato dell'ordine
     */
    public OrderStatus getStatus() {
        // Exact, case-sensitive match. Any other string maps to UNKNOW. status must not be null.
        if (status.equals("UNSENT")) {
            return OrderStatus.UNSENT;
        }
        else if (status.equals("SENT")) {
            return OrderStatus.SENT;
        } else if (status.equals("UNPAID")) {
            return OrderStatus.UNPAID;
        } else if (status.equals("PAID_UNSENT")) {
            return OrderStatus.PAID_UNSENT;
        } else if (status.equals("PAID_SENT")) {
            return OrderStatus.PAID_SENT;
        } else if (status.equals("PAY_MALFUNCT")) {
            return OrderStatus.PAY_MALFUNCT;
        } else {
            // The text "UNKNOW" also ends here, because it has no branch of its own.
            return OrderStatus.UNKNOW;
        }
    }
}
