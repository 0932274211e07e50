/*
 * Binds Category items to list rows built from the layout given to the constructor. Each row shows
 * the category's text and, when the bitmap map has an entry for it, its image. The row at the
 * inherited selectedPosition gets the list_selection background and white text, and every other
 * row gets white with black text.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.util.BaseListAdapter;

import java.util.List;
import java.util.Map;

class CategoryAdapter extends BaseListAdapter<Category> {
    /**
     * Read on every getView, so bitmaps added to this map show up at the next redraw.
     */
    private Map<Category, Bitmap> bitmaps;

    CategoryAdapter(Context context, int layoutResourceId, List<Category> data,
                           Map<Category, Bitmap> bitmaps) {
        super(context, layoutResourceId, data);
        this.bitmaps = bitmaps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is not reused, so the holder
        // tagged below is never read back by this adapter.
        View row = ((Activity) context).getLayoutInflater()
                .inflate(resourceId, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.descText = row.findViewById(R.id.list_cat_row_desc);
        holder.rowLayout = row.findViewById(R.id.list_cat_layout);
        holder.imageView = row.findViewById(R.id.list_cat_img);
        row.setTag(holder);
        // -1 means no selection, so no position can match it.
        if ((selectedPosition != -1) && (position == selectedPosition)) {
            holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
            holder.descText.setTextColor(Color.WHITE);
        } else {
            holder.rowLayout.setBackgroundColor(Color.WHITE);
            holder.descText.setTextColor(Color.BLACK);
        }
        // With a null or empty item list, the row is returned with its layout defaults and no text
        // or image.
        if ((items != null) && (items.size() > 0)) {
            Category category = items.get(position);
            holder.descText.setText(category.toString());
            try {
                Bitmap downBmp = bitmaps.get(category);
                if (downBmp != null) {
                    holder.imageView.setImageBitmap(downBmp);
                } else {
                    // A missing entry clears the image, so a category without a loaded bitmap
                    // shows none.
                    holder.imageView.setImageBitmap(null);
                }
            } catch (Exception e) {
                //Do nothing...
            }
        }
        return row;
    }

    protected static class ViewHolder {
        public RelativeLayout rowLayout;
        public TextView descText;
        public ImageView imageView;
    }

}
