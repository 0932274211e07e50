/*
 * Parses each record's sendDate with Utils.parseDate and DATE_TIME_PATTERN on every comparison,
 * then compares the two dates in reverse.
 */
package it.veltalix.charlieqr.util;

import it.veltalix.charlieqr.menu.OrderRecord;

import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;

/**
 * Newest order first, by the date written in its code. A code that does not parse sorts last.
 */
public class OrderDateComparator implements Comparator<OrderRecord> {
    @Override
    public int compare(OrderRecord o1, OrderRecord o2) {
        Date d1 = dateOf(o1), d2 = dateOf(o2);
        // Records without a readable date go after all dated ones and count as equal to each
        // other. A null date against a real one gives 1.
        if (d1 == null) return d2 == null ? 0 : 1;
        if (d2 == null) return -1;
        // The arguments are swapped on purpose: a later d2 gives a positive value, so o2 comes
        // first.
        return d2.compareTo(d1);
    }

    private static Date dateOf(OrderRecord order) {
        try {
            // A null sendDate also ends here, because parseDate throws ParseException for null.
            return Utils.parseDate(order.getSendDate(), Utils.DATE_TIME_PATTERN);
        } catch (ParseException e) {
            return null;
        }
    }
}
