/*
 * Draws each Table in the places list with its name, an HTML-rendered address, a distance line and
 * a logo loaded through DataController. An info button opens the table's web address. Context,
 * resourceId, items and selectedPosition come from BaseListAdapter. The context is cast to
 * Activity for inflation and to PlacesActivity for error toasts, so it must be a PlacesActivity.
 * The selected row, -1 for none, gets the list_selection background with white text; others are
 * white with black text.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.util.BaseListAdapter;
import it.veltalix.charlieqr.util.Utils;

import java.util.List;

class PlacesAdapter extends BaseListAdapter<Table>{
    PlacesAdapter(Context context, int resourceId, List<Table> objects) {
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
            vholder.noteText = convertView.findViewById(R.id.list_row_text_mot);
            vholder.rowLayout = convertView.findViewById(R.id.list_row_layout);
            vholder.placeImage = convertView.findViewById(R.id.list_row_image);
            vholder.infoButton = convertView.findViewById(R.id.list_row_info_button);
            vholder.distanceText = convertView.findViewById(R.id.list_row_dist_text);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // White is kept only for the selected row; the else branch switches to black.
        int textColor = Color.WHITE;
        if(selectedPosition != -1 && position == selectedPosition) {

            int selColor =  this.context.getResources().getColor(R.color.list_selection);
            vholder.rowLayout.setBackgroundColor(selColor);
        } else {
            vholder.rowLayout.setBackgroundColor(Color.WHITE);
            textColor = Color.BLACK;
        }
        vholder.nameText.setTextColor(textColor);
        vholder.noteText.setTextColor(textColor);
        if(items != null && items.size() > 0) {
            final Table table = items.get(position);
            // A null entry leaves the texts, image and button listener from any earlier use of the
            // recycled view.
            if(table != null) {

                vholder.nameText.setText(table.toString());
                if(table.getAddress() != null && table.getAddress().length() > 0) {
                    // From API 24 the overload taking flags is used; older versions only have the
                    // single-argument fromHtml.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        vholder.noteText.setText(Html.fromHtml(table.getAddress(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        vholder.noteText.setText(Html.fromHtml(table.getAddress()));
                    }

                } else {
                    // Cleared explicitly so a recycled row does not show another place's address.
                    vholder.noteText.setText("");
                }


                // A distance of 0 shows the GPS-unknown warning, and a negative value shows the
                // GPS-off warning.
                if(table.getDistance() == 0) {
                    vholder.distanceText.setText(this.context.getResources().getString(R.string.warn_gps_unknow));
                } else if(table.getDistance() >= 0) {
                    // Above 1000 the value is divided as a double and shown in km, so 1500 gives
                    // "1.5 km". 1000 or less is shown as an integer in mt, so 1000 gives "1000
                    // mt".
                    if(table.getDistance() > 1000) {
                        double dist = ((double) table.getDistance())/1000;
                        vholder.distanceText.setText("" + dist  + " km");
                    } else {
                        int dist = table.getDistance();
                        vholder.distanceText.setText("" + dist + " mt");
                    }
                } else {
                    vholder.distanceText.setText(this.context.getResources().getString(R.string.warn_gps_off));
                }
                // If no barcode is rendered, the image view is cleared.
                Bitmap placeLogo = DataController.getInstance(this.context).loadPlaceLogo(table);

                if(placeLogo != null) {
                    vholder.placeImage.setImageBitmap(placeLogo);
                } else {
                    vholder.placeImage.setImageBitmap(null);
                }
                // A new listener is attached on every draw, so the button acts on this row's
                // table, captured as the final local.
                vholder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // An empty or null URL shows the error toast.
                        String url = table.getWebUrl();
                        if (url != null && !url.isEmpty()) {
                            try {
                                // Any exception from building or starting the view intent, such as
                                // no activity able to handle it, ends in the same error toast as
                                // an empty URL.
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                context.startActivity(i);
                            } catch(Exception e) {
                                Utils.showToast(context.getResources().getString(R.string.err_place_info),(PlacesActivity) context, Toast.LENGTH_LONG);
                            }
                        } else {
                            Utils.showToast(context.getResources().getString(R.string.err_place_info), (PlacesActivity) context, Toast.LENGTH_LONG);
                        }
                    }
                });
            }


        }
        return convertView;
    }

    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        RelativeLayout rowLayout;
        ImageView placeImage;
        TextView nameText;
        TextView noteText;
        TextView distanceText;
        ImageView infoButton;
    }
}
