/*
 * Base for list adapters whose subclasses draw rows from the stored fields. Changing the selection
 * makes the list redraw.
 */
package it.veltalix.charlieqr.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Array adapter that keeps its context, row layout, items and one selected row (-1 = none)
 * for the subclasses' getView.
 */
public class BaseListAdapter<T> extends ArrayAdapter<T> {
    protected Context context;
    protected List<T> items;
    protected int resourceId;
    protected int selectedPosition = -1;

    public BaseListAdapter(Context context, int resourceId, List<T> items) {
        super(context, resourceId, items);
        this.context = context;
        this.resourceId = resourceId;
        this.items = items;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        // Any int is stored without a range check, and -1 clears the selection.
        this.selectedPosition = selectedPosition;
        // Makes the attached list view redraw, so rows can show the new selection.
        notifyDataSetChanged();
    }
}
