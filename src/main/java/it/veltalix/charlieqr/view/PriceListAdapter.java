/*
 * Lists Dish entries, each with a name and up to two prices. Each price is prefixed by a
 * lower-cased label from the btn_con or btn_senza string, and a price of 0 leaves its text empty.
 * Context, resourceId, items and selectedPosition come from BaseListAdapter. The selected row, -1
 * for none, uses the list_selection background with white text, and the others use white with
 * black. Rows are recycled through a ViewHolder kept as the view tag.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.menu.Dish;
import it.veltalix.charlieqr.util.BaseListAdapter;
import it.veltalix.charlieqr.util.Utils;

import java.util.List;

class PriceListAdapter extends BaseListAdapter<Dish> {
    public PriceListAdapter(Context context, int resourceId, List<Dish> objects) {
        super(context, resourceId, objects);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
            convertView = inflater.inflate(resourceId, parent, false);
            vholder = new ViewHolder();
            vholder.nameText = convertView.findViewById(R.id.list_row_text);
            vholder.priceWithText = convertView.findViewById(R.id.list_row_price_con);
            vholder.priceWithoutText = convertView.findViewById(R.id.list_row_price_senza);
            vholder.rowLayout = convertView.findViewById(R.id.list_row_layout);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // Starts white for the selected row; the else branch switches it to black, and all three
        // texts take it.
        int textColor = Color.WHITE;
        if(selectedPosition != -1 && position == selectedPosition) {

            int selColor =  this.context.getResources().getColor(R.color.list_selection);
            vholder.rowLayout.setBackgroundColor(selColor);
        } else {
            vholder.rowLayout.setBackgroundColor(Color.WHITE);
            textColor = Color.BLACK;
        }
        vholder.nameText.setTextColor(textColor);
        vholder.priceWithText.setTextColor(textColor);
        vholder.priceWithoutText.setTextColor(textColor);
        if(items != null && items.size() > 0) {
            Dish dish = items.get(position);
            vholder.nameText.setText(dish.toString());
            // Setting empty text for a zero price matters on recycled rows, which would otherwise
            // keep another dish's price.
            if(dish.getPriceWith() != 0) {
                // The label is lower-cased with the default locale, and the formatted price is
                // appended after a space.
                vholder.priceWithText.setText(this.context.getResources().getString(R.string.btn_con).toLowerCase() + " " +  Utils.formatCurrency(dish.getPriceWith()));
            } else {
                vholder.priceWithText.setText("");
            }

            if(dish.getPriceWithout() != 0) {
                vholder.priceWithoutText.setText(this.context.getResources().getString(R.string.btn_senza).toLowerCase() + " " + Utils.formatCurrency(dish.getPriceWithout()));
            } else {
                vholder.priceWithoutText.setText("");
            }
        }
        return convertView;
    }

    /**
     * Caches the three texts and the row layout so each inflated row looks them up once.
     */
    protected static class ViewHolder {
        public RelativeLayout rowLayout;
        public TextView nameText;
        public TextView priceWithText;
        public TextView priceWithoutText;
    }
}
