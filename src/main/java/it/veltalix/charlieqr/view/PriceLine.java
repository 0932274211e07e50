/*
 * Holds one selectable price line for the view: a label, an enabled flag, an optional
 * PriceCalculator and the amount it is applied to. toString renders the label, adding the
 * calculated cost or discount when a calculator is present.
 */
package it.veltalix.charlieqr.view;

import it.veltalix.charlieqr.menu.PriceCalculator;
import it.veltalix.charlieqr.util.Utils;

class PriceLine {
    private String label;
    private boolean enabled;
    private PriceCalculator pricing;
    private double amount;
    private boolean applied;

    /**
     * Keeps the calculator and the base amount that toString later passes to calculate.
     */
    PriceLine(String label, PriceCalculator pricing, boolean enabled, double amount) {
        this.label = label;
        this.enabled = enabled;
        this.pricing = pricing;
        this.amount = amount;
        this.applied = false;
    }

    /**
     * Builds a line with no calculator, so amount stays 0.0 and toString yields only the label.
     */
    PriceLine(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
        this.pricing = null;
        this.applied = false;
    }

    public PriceCalculator getPricing() {
        return pricing;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setApplied(boolean applied) {
        this.applied = applied;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        String toReturn = label;
        double costo;

        if (applied) {
            if (pricing == null)
                return toReturn;

            // The cost is recomputed from the stored amount on every call, never cached.
            costo = pricing.calculate(amount);

            // A result of exactly zero takes the discount text, e.g. 0.0 prints as Sconto.
            if (costo > 0) { // incremento di prezzo
                toReturn += "      (Costo   : " + Utils.formatCurrency(costo) + ")";
            } else {// sconto
                toReturn += "      (Sconto  : " + Utils.formatCurrency(costo) + ")";
            }
        } else {
            if (pricing == null)
                return toReturn;

            costo = pricing.calculate(amount);

            if (costo > 0) { // incremento di prezzo
                toReturn += "      (Costo   : " + Utils.formatCurrency(costo) + ")";
            } else {// sconto
                toReturn += "      (Sconto  : " + Utils.formatCurrency(costo) + ")";
            }

        }
        return toReturn;

    }
}
