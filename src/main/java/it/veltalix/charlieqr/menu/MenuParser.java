package it.veltalix.charlieqr.menu;

import it.veltalix.charlieqr.util.InvalidFormatException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses range sets such as "C,E;(0,10,5);(10,20,%3)#R,T;(...)". C and R select the delivery or
 * pickup list. E or T sets the mode. Each range has one wrapper character at each end around
 * min,max,value, and a leading % makes the value a percentage.
 */
public class MenuParser {
    public enum RangeMode {
        Price,
        Time
    }

    /**
     * Shared by both lists, so the last section parsed sets the mode.
     */
    private RangeMode mode;

    private List<PriceRange> deliveryRanges;
    private List<PriceRange> pickupRanges;

    public MenuParser() {
        deliveryRanges = new ArrayList<PriceRange>();
        pickupRanges = new ArrayList<PriceRange>();
    }

    private void parseDeliveryRanges(String rows) throws InvalidFormatException {
        String tokens[];

        if (rows.startsWith("E"))
            mode = RangeMode.Price;
        else if (rows.startsWith("T"))
            mode = RangeMode.Time;
        else throw new InvalidFormatException();

        // Per ogni intervallo
        tokens = rows.trim().split(";");
        for (String tk : tokens) {
            // Skips the leading E/T token and empty pieces; only real ranges reach PriceRange.
            if (tk.length() > 2) {
                deliveryRanges.add(new PriceRange(tk));
            }
        }
    }

    private void parsePickupRanges(String rows) throws InvalidFormatException {
        String tokens[];

        if (rows.startsWith("E"))
            mode = RangeMode.Price;
        else if (rows.startsWith("T"))
            mode = RangeMode.Time;
        else throw new InvalidFormatException();

        // Per ogni intervallo
        tokens = rows.trim().split(";");
        for (String tk : tokens) {
            if (tk.length() > 2) {
                pickupRanges.add(new PriceRange(tk));
            }
        }
    }

    public void parse(String rows) throws InvalidFormatException {
        // Each parse replaces earlier ranges rather than adding to them.
        deliveryRanges.clear();
        pickupRanges.clear();

        String tokens[];

        tokens = rows.split("#");
        for (String tk : tokens) {
            if (tk.startsWith("C,")) {
                parseDeliveryRanges(tk.substring(2));
            }
            else if (tk.startsWith("R,")) {
                parsePickupRanges(tk.substring(2));
            }
            else {
                // A section with no C, or R, tag is read as delivery ranges.
                parseDeliveryRanges(tk);
            }
        }
    }

    /**
     * Restituisce la tariffa corrispondente al valore richiesto
     * in modo da poter aggiungere le prenotazioni.
     * Se i valori non rientrano in alcun intervallo allora restituisce null.
     */
    public PriceCalculator findRange(boolean delivery, double value) {
        // The first matching range wins. Bounds are inclusive, so a value on a shared boundary
        // goes to the earlier range. An empty list gives null.
        PriceCalculator result = null;

        if (delivery) {
            for (PriceRange range : deliveryRanges) {
                if (value >= range.getMin() && value <= range.getMax()) {
                    result = range;
                    break;
                }
            }
        } else {
            for (PriceRange range : pickupRanges) {
                if (value >= range.getMin() && value <= range.getMax()) {
                    result = range;
                    break;
                }
            }
        }

        // Se gli intervalli di consegna o di ritiro sono vuoti, allora deve
        // ritornare null (nessun prezzo aggiunto).
        return result;
    }

    /**
     * Find the correct range based on the value of the
     * parameter. If it doesn't match any range it returns null.
     */
    public PriceCalculator findRangeByText(boolean delivery, String textValue) {
        double value;

        // Times are compared as numbers, so "12:30" becomes 12.30. Text that is not numeric throws
        // NumberFormatException.
        textValue = textValue.replace(":", ".");
        value = Double.parseDouble(textValue);

        return findRange(delivery, value);
    }

    /**
     * the mode can be Price or Time
     */
    public RangeMode getMode() {
        return mode;
    }

    /**
     * Check if the delivery price ranges are empty.
     */
    public boolean isDeliveryEmpty() {
        return deliveryRanges.size() == 0;
    }

    /**
     * Check if the pickup price ranges are empty.
     */
    public boolean isPickupEmpty() {
        return pickupRanges.size() == 0;
    }


    private class PriceRange implements PriceCalculator {
        private double min, max;
        private double value;
        private boolean percent;

        PriceRange(String range) throws InvalidFormatException {
            try {
                // Any error, including fewer than three fields, becomes an InvalidFormatException.
                String[] slices = range.substring(1, range.length() - 1).split(",");
                min = Double.parseDouble(slices[0]);
                max = Double.parseDouble(slices[1]);
                if (slices[2].startsWith("%")) {
                    percent = true;
                    value = Double.parseDouble(slices[2].substring(1));
                } else {
                    percent = false;
                    value = Double.parseDouble(slices[2]);
                }
            } catch (Exception ex) {
                throw new InvalidFormatException(ex);
            }
        }

        /**
         * Calcola il ricarico; il risultato deve essere sommato al
         * prezzo da cui è stato calcolato per ottenere il prezzo effettivo.
         *
         * @return Restituisce il prezzo del ricarico
         */
        @Override
        public double calculate(double price)
        {
            // With percent, price 20 and value 10 give 2.0. Otherwise the fixed value is returned
            // whatever the price.
            return (percent) ? (price / 100.0 * value) : value;
        }

        double getMax() { return max; }
        double getMin()
        {
            return min;
        }
    }
}
