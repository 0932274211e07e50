/*
 * Builds the drop-down rows for a list of DateItem entries. Date entries show in black and label
 * entries in light grey, and isEnabled makes the grey rows unselectable. Rows are recycled through
 * a ViewHolder kept as the view tag. The closed view uses ArrayAdapter's default rendering.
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

class EnabledItemAdapter<T> extends ArrayAdapter<T> {
    private List<T> items = new ArrayList<>();

    EnabledItemAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        this.items = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        ViewHolder vholder;
        if (convertView == null) {
            // This cast requires the adapter's context to be an Activity.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            vholder = new ViewHolder();
            vholder.labelText = convertView.findViewById(android.R.id.text1);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        DateItem line = (DateItem) items.get(position);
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
        // getItem reads the list held by ArrayAdapter, which is the same object as items, so both
        // lookups agree.
        DateItem line = (DateItem) getItem(position);
        return line.isEnabled();

    }

    private static class ViewHolder {
        TextView labelText;


    }
}
