package it.veltalix.charlieqr.menu;

/**
 * Rappresenta un ordine
 *
 */
public class OrderRecord {
    /**
     * Order snapshot. The status is kept as a raw string and mapped to OrderStatus only when read.
     */
    private String code;
    @Deprecated
    private String legacyCode;
    private int number;
    private String customer;
    private String status;
    private double total;
    private String note;
    private int count;

    /**
     * Specifica lo stato dell'ordine.
     */
    public enum OrderStatus {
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

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * number comes before legacyCode here, which is not the field order. Watch the order at call
     * sites.
     */
    public OrderRecord(String code,
                 int number,
                 String legacyCode,
                 String status,
                 String note,
                 double total,
                 String customer,
                 int count) {
        this.code = code;
        this.legacyCode = legacyCode;
        this.number = number;
        this.status = status;
        this.note = note;
        this.total = total;
        this.customer = customer;
        this.count = count;
    }

    public double getTotal() {
        return this.total;
    }

    /**
     * Restituisce il codice dell'ordine
     */
    public String getCode() {
        return code;
    }

    /**
     * Restituisce la nota dell'ordine
     */
    public String getNote() {
        return note;
    }

    public int getCount() { return count; }

    public String getLegacyCode() {
        return legacyCode;
    }

    public int getNumber() {
        return number;
    }

    public String getCustomer() {
        return customer;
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
            return OrderStatus.UNKNOW;
        }
    }
}
