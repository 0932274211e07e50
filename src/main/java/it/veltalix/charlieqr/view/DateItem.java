/*
 * Holds one entry for a date list. An entry is either a yyyy-MM-dd value, shown as dd/MM/yyyy and
 * enabled, or a plain label, shown as given and disabled. The constructor used picks the kind.
 */
package it.veltalix.charlieqr.view;

import it.veltalix.charlieqr.util.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

class DateItem {
    private String value;
    private String label;
    private boolean isDate;

    DateItem(String value) {
        this.value = value;
        this.label = "";
        this.isDate = true;
    }

    DateItem(String value, String label) {
        this.value = value;
        this.label = label;
        this.isDate = false;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return isDate;
    }

    @Override
    public String toString() {
        try {
            if(isDate) {
                Date date = Utils.parseDate(value, "yyyy-MM-dd");
                return Utils.formatDate(date, "dd/MM/yyyy");
            } else {
                return label;
            }
        } catch (ParseException e) {
            // falls back to today's date
        }
        // Reached only when parsing fails; this text is formatted as yyyy-MM-dd, unlike the
        // dd/MM/yyyy used for a parsed value.
        return Utils.formatDate(Calendar.getInstance().getTime(), "yyyy-MM-dd");
    }
}
