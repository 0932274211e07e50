/*
 * Lists Menu entries, each with its description, formatted price and an image. The image is looked
 * up in a map keyed by the entry, falling back to a placeholder bitmap. The caller supplies both
 * the map and the placeholder at construction. The selected row, -1 for none, gets the
 * list_selection background with white text; others get white with black.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.util.BaseListAdapter;
import it.veltalix.charlieqr.util.Utils;

import java.util.List;
import java.util.Map;

class ProductImageAdapter extends BaseListAdapter<Menu> {
    /**
     * Supplied by the caller and may lack entries, in which case placeholderImage is shown.
     */
    private Map<Menu, Bitmap> imagesByProduct;
    private Bitmap placeholderImage;


    ProductImageAdapter(Context context, int resourceId, List<Menu> objects, Bitmap placeholder,
                        Map<Menu, Bitmap> images) {

        super(context, resourceId, objects);
        this.placeholderImage = placeholder;
        this.imagesByProduct = images;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;

        // Every call inflates a new row and ignores convertView, so the ViewHolder set as tag is
        // never read back here.
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();
        convertView = inflater.inflate(resourceId, parent, false);
        vholder = new ViewHolder();
        vholder.descriptionText = convertView.findViewById(R.id.list_prod_row_desc);
        vholder.priceText = convertView.findViewById(R.id.list_prod_row_price);
        vholder.rowLayout = convertView.findViewById(R.id.list_prod_layout);
        vholder.productImage = convertView.findViewById(R.id.list_prod_img);
        convertView.setTag(vholder);


        int textColor = Color.WHITE;
        if(selectedPosition != -1 && position == selectedPosition) {

            int selColor =  this.context.getResources().getColor(R.color.list_selection);
            vholder.rowLayout.setBackgroundColor(selColor);
        } else {
            vholder.rowLayout.setBackgroundColor(Color.WHITE);
            textColor = Color.BLACK;
        }
        vholder.descriptionText.setTextColor(textColor);
        vholder.priceText.setTextColor(textColor);
        if(items != null && items.size() > 0) {
            final Menu product = items.get(position);
            vholder.descriptionText.setText(product.toString());
            vholder.priceText.setText(Utils.formatCurrency(product.getPrice()));
            // Any exception here, for instance from a null map, is ignored, and the image view
            // keeps what the freshly inflated layout gives it.
            try {

                // The lookup uses the Menu object as key, so it depends on Menu's equals matching
                // the keys put in the map.
                Bitmap image = imagesByProduct.get(product);
                if(image != null) {
                    vholder.productImage.setImageBitmap(image);
                } else {
                    vholder.productImage.setImageBitmap(placeholderImage);
                }
            } catch(Exception e) {

            }
        }
        return convertView;
    }

    protected static class ViewHolder {
        public RelativeLayout rowLayout;
        public TextView descriptionText;
        public TextView priceText;
        public ImageView productImage;
    }
}
