/*
 * Checked exception whose constructor message says why validation rejected an order.
 */
package it.veltalix.charlieqr.data;

public class OrderException extends Exception {
    public OrderException(String mess) {
        super(mess);
    }
}
