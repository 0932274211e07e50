/*
 * Shows the product lines of an order as list rows: the quantity, the name looked up through the
 * app's MenuController, a comma-joined option summary and the formatted line total. The list
 * starts empty and is replaced by the order's own product list in setOrder, so the adapter reads
 * that list directly and refresh must be called after it changes. Rows are recycled through a
 * ViewHolder, so getView rewrites every visual property it touches, including the selection
 * colours and the name's layout rules.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.List;

class ProductAdapter extends BaseAdapter {
    private List<Product> products;
    private Order order;
    /**
     * Position of the highlighted row, or -1 for none.
     */
    private int selectedIndex;
    private Context context;

    ProductAdapter(Context context) {
        products = new ArrayList<>();
        this.context = context;
        selectedIndex = -1;
    }

    /**
     * Returns the live list, not a copy; changes made through it show after refresh.
     */
    public List<Product> getProducts() {
        return products;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Redraws only when the index changes, so setting the current index again costs nothing.
     */
    public void setSelectedIndex(int index) {
        if (index != selectedIndex) {
            selectedIndex = index;
            refresh();
        }
    }

    /**
     * A null product list leaves the previous list in place, but the order is stored either way
     * and later used to describe options.
     */
    public void setOrder(Order order) {
        this.order = order;
        if (order.getProducts() != null) {
            products = this.order.getProducts();
        }
    }

    public int getCount() {
        return products.size();
    }

    public Object getItem(int position) {
        return products.get(position);
    }

    /**
     * Ids are positions, so they shift when lines are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        View res = currentView;
        ViewHolder holder;

        // The holder is created once per inflated row and read back from the tag when the view is
        // recycled.
        if (res == null) {
            res = ((Activity) context).getLayoutInflater()
                    .inflate(R.layout.listview_ord_list_item_row, parent, false);
            holder = new ViewHolder();
            holder.rowLayout = res.findViewById(R.id.ord_layout);
            holder.qtyView = res.findViewById(R.id.ord_list_row_qta);
            holder.nameView = res.findViewById(R.id.ord_list_row_text);
            holder.optionsView = res.findViewById(R.id.ord_list_row_text_var);
            holder.priceView = res.findViewById(R.id.ord_list_row_price);
            res.setTag(holder);
        } else {
            holder = (ViewHolder) res.getTag();
        }

        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();
        Product product = products.get(position);

        // "%d" formats with the default locale.
        holder.qtyView.setText(String.format("%d", product.getQta()));
        holder.nameView.setText(OrderUtils.nameOf(product.getId(), menuController));

        String optionsString;
        if ((product.getOptions() != null) && (product.getOptions().size() > 0)) {
            List<String> options = OrderUtils.describeOptions(product, order, menuController);
            // Options are joined with a trailing comma and the last character is then dropped,
            // e.g. ["Large", "No ice"] gives "Large,No ice," and then "Large,No ice". The length
            // check stops substring(0, -1) when describeOptions returns an empty list.
            optionsString = "";
            for (String option : options) {
                optionsString += option + ",";
            }
            if (optionsString.length() > 0) {
                optionsString = optionsString.substring(0, optionsString.length() - 1);
            }
            holder.optionsView.setText(optionsString);
            holder.optionsView.setVisibility(View.VISIBLE);
            // A row last used for a line without options has its name centred: it goes back on top.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_VERTICAL);
            holder.nameView.setLayoutParams(params);
        } else {
            // INVISIBLE rather than GONE keeps the options view's space in the layout.
            holder.optionsView.setVisibility(View.INVISIBLE);
            // Built from a copy of the current params, then centred between the quantity and price
            // views with margins of 13 and 5, which LayoutParams takes as pixels.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(holder.nameView.getLayoutParams());
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.RIGHT_OF, holder.qtyView.getId());
            params.addRule(RelativeLayout.LEFT_OF, holder.priceView.getId());
            params.leftMargin = 13;
            params.rightMargin = 5;
            holder.nameView.setLayoutParams(params);
        }
        holder.priceView.setText(Utils.formatCurrency(OrderUtils.lineTotal(product)));

        // Both branches set every colour because a recycled row may still carry the colours of an
        // earlier selection.
        if ((selectedIndex != -1) && (position == selectedIndex)) {
            holder.rowLayout.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
            holder.qtyView.setTextColor(Color.WHITE);
            holder.nameView.setTextColor(Color.WHITE);
            holder.optionsView.setTextColor(Color.WHITE);
            holder.priceView.setTextColor(Color.WHITE);
        } else {
            holder.rowLayout.setBackgroundColor(Color.WHITE);
            holder.qtyView.setTextColor(Color.BLACK);
            holder.nameView.setTextColor(Color.BLACK);
            holder.optionsView.setTextColor(Color.BLACK);
            holder.priceView.setTextColor(Color.BLACK);
        }

        return res;
    }

    private static class ViewHolder {
        RelativeLayout rowLayout;
        TextView qtyView;
        TextView nameView;
        TextView optionsView;
        TextView priceView;
    }

}
