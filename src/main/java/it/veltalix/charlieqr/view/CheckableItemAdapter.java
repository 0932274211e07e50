/*
 * Renders the drop-down rows of a list of PriceLine items. Lines that report themselves disabled
 * are drawn in light grey, and isEnabled makes them unselectable. One highlight flag, set with
 * setHighlight, is pushed onto every line as it is drawn, so it must be set before the list opens
 * for the text to reflect it. Only drop-down rows are built here; the closed view comes from
 * ArrayAdapter's own rendering. Rows are recycled through a ViewHolder stored as the view tag.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class CheckableItemAdapter<T> extends ArrayAdapter<T> {
    /**
     * Holds the same list object passed to the super constructor, so positions here match getItem.
     */
    private List<T> items = new ArrayList<>();
    private boolean highlight;

    CheckableItemAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
        this.highlight = false;
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ViewHolder vholder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            vholder = new ViewHolder();
            vholder.labelText = convertView.findViewById(android.R.id.text1);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // Each element must be a PriceLine for this cast. setApplied runs before toString, so the
        // label is built with the current highlight state, and the flag stays set on the item
        // afterwards.
        PriceLine line = (PriceLine) items.get(position);
        line.setApplied(this.highlight);
        String text = line.toString();

        vholder.labelText.setText(text);
        if (line.isEnabled()) {
            vholder.labelText.setTextColor(Color.BLACK);
        } else {
            vholder.labelText.setTextColor(Color.LTGRAY);
        }
        return convertView;
    }


    @Override
    public boolean isEnabled(int position) {
        PriceLine line = (PriceLine) getItem(position);
        return line.isEnabled();

    }

    private static class ViewHolder {
        TextView labelText;


    }
}
