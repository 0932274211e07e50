/*
 * Fills the order history list from OrderRecord entries. Each row shows amount, summary, send
 * date, pay id, order number, and a status icon with its label. setOrders replaces the list
 * without redrawing, so refresh, or setSelectedPosition with a new index, is needed to show it.
 * Rows are recycled through a ViewHolder kept as the view tag, and every call rewrites colours and
 * texts.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.util.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter for the order history list: one row per OrderRecord, with the selected row highlighted. The
 * context must be an Activity because rows are inflated through Activity.getLayoutInflater.
 */
class OrdersHistoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty so the list shows nothing until setOrders is called.
     */
    private List<OrderRecord> orders = new ArrayList<OrderRecord>();
    private int selectedPosition;

    OrdersHistoryAdapter(Context context)  {
        this.context = context;
        this.selectedPosition = -1;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the index actually changes; passing -1 clears the highlight.
     */
    public void setSelectedPosition(int selectedIndex) {
        if(selectedIndex != this.selectedPosition) {
            this.selectedPosition = selectedIndex;
            refresh();
        }

    }

    public void setOrders(List<OrderRecord> ordersList) {
        // Keeps the caller's list object itself; a null list makes getCount throw.
        this.orders = ordersList;
    }

    @Override
    public int getCount() {
        return this.orders.size();
    }

    @Override
    public Object getItem(int position) {
        return this.orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_ords_his_list_item_row, parent, false);
            vholder = new ViewHolder();
            vholder.rowLayout = convertView.findViewById(R.id.ords_his_layout);
            vholder.statusImage = convertView.findViewById(R.id.ords_his_row_tatus_img);
            vholder.amountText = convertView.findViewById(R.id.ords_his_list_row_amount);
            vholder.payIdText = convertView.findViewById(R.id.ord_list_row_text_payid);
            vholder.briefText = convertView.findViewById(R.id.ords_his_list_row_brief);
            vholder.dateText = convertView.findViewById(R.id.ord_list_row_text_date);
            vholder.statusText = convertView.findViewById(R.id.ord_list_row_lbl_status);
            vholder.malfunctionButton = convertView.findViewById(R.id.ord_list_row_btn_malfunction);
            vholder.numText = convertView.findViewById(R.id.ord_list_row_text_num);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        // Both branches below set the background and text colour, since a recycled row may carry
        // the other state.
        int textCol = Color.WHITE;
        if(this.selectedPosition != -1 && position == this.selectedPosition) {
            int selColor =  context.getResources().getColor(R.color.list_selection);
            vholder.rowLayout.setBackgroundColor(selColor);
            textCol = Color.WHITE;
        } else {
            vholder.rowLayout.setBackgroundColor(Color.WHITE);
            textCol = Color.BLACK;
        }
        vholder.amountText.setTextColor(textCol);
        vholder.briefText.setTextColor(textCol);
        vholder.dateText.setTextColor(textCol);
        vholder.statusText.setTextColor(textCol);
        vholder.numText.setTextColor(textCol);
        // Row data is filled only when the list has entries, while the colours above apply either
        // way.
        if(this.orders != null && this.orders.size() > 0) {
            OrderRecord order = this.orders.get(position);

            vholder.amountText.setText(Utils.formatCurrency(order.getTotal()));
            vholder.briefText.setText(order.getSummary());
            try {
                // The send date is parsed with Utils.DATE_TIME_PATTERN and reformatted as
                // yyyy-MM-dd HH:mm:ss. If parsing fails, the error is logged and the raw string is
                // shown instead.
                Date date = Utils.parseDate(order.getSendDate(), Utils.DATE_TIME_PATTERN);
                vholder.dateText.setText(Utils.formatDate(date, "yyyy-MM-dd HH:mm:ss"));
            } catch (ParseException e) {
                Log.e("HisOrdersListAAdapter", e.getMessage(), e);
                vholder.dateText.setText(order.getSendDate());
            }
            // A null pay id shows as empty text, so a reused row does not keep another order's id.
            vholder.payIdText.setText(order.getPayId() != null ? order.getPayId() :"");
            // Example: order number 42 displays as "#42".
            String numStr = "#" + order.getOrderNumber();
            vholder.numText.setText(numStr);
            // PAID_SENT and SENT get the green icon, UNPAID and PAID_UNSENT get yellow, and
            // PAY_MALFUNCT and UNSENT get red. Any other status gets the grey icon and the unknown
            // label.
            switch (order.getStatus()) {
                case PAID_SENT:
                    vholder.statusImage.setImageResource(R.drawable.green_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_paid_sent));
                    break;
                case UNPAID:
                    vholder.statusImage.setImageResource(R.drawable.yellow_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_unpaid));
                    break;
                case PAY_MALFUNCT:
                    vholder.statusImage.setImageResource(R.drawable.red_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_maybe_malfunction));
                    break;
                case PAID_UNSENT:
                    vholder.statusImage.setImageResource(R.drawable.yellow_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_paid));
                    break;
                case SENT:
                    vholder.statusImage.setImageResource(R.drawable.green_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_sent));
                    break;
                case UNSENT:
                    vholder.statusImage.setImageResource(R.drawable.red_status);
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_unsent));
                    break;
                default:
                    vholder.statusText.setText(context.getResources().getString(R.string.lbl_ord_status_unknown));
                    vholder.statusImage.setImageResource(R.drawable.grey_status);
                    break;
            }
            // The malfunction button is hidden on every row, whatever the status.
            vholder.malfunctionButton.setVisibility(View.INVISIBLE);

        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    protected static class ViewHolder {
        public RelativeLayout rowLayout;
        public TextView amountText;
        public TextView payIdText;
        public TextView briefText;
        public TextView dateText;
        public TextView statusText;
        public TextView numText;
        public ImageView statusImage;
        public Button malfunctionButton;
    }
}
