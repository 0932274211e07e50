/*
 * Computes an amount from a price; MenuParser's ranges return surcharges.
 */
package it.veltalix.charlieqr.menu;

public interface PriceCalculator {
    double calculate(double price);
}
