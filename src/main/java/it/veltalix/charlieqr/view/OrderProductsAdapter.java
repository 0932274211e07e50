/*
 * Lists the products of one Order, with one row optionally highlighted. Each row shows quantity,
 * name, comma-separated option descriptions and line total. setOrder must run before
 * reloadProducts or getView, since both read the order. The product list is the order's own list
 * object, so changes to it appear after refresh. Names, options and totals come from OrderUtils,
 * using the MenuController fetched from AppController at draw time.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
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
import java.util.Iterator;
import java.util.List;

class OrderProductsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty so getCount returns 0 before any order is set.
     */
    private List<Product> products = new ArrayList<Product>();
    private Order order;
    private int selectedPosition;

    OrderProductsAdapter(Context context) {
        this.context = context;
        // -1 marks that no row is highlighted; setSelectedPosition redraws only when the index
        // changes.
        this.selectedPosition = -1;
    }

    public List<Product> getProductList() {
        return products;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Re-reads the order's list, replacing a null one with a new empty list, then redraws;
     * setOrder must have been called first.
     */
    public void reloadProducts() {
        this.products = order.getProducts() != null ? order.getProducts() : new ArrayList<Product>();
        refresh();
    }


    public void setSelectedPosition(int selectedIndex) {
        if(selectedIndex != this.selectedPosition) {
            this.selectedPosition = selectedIndex;
            refresh();
        }

    }

    public void setOrder(Order order) {
        this.order = order;
        // A null product list leaves the previously held list in place rather than clearing it,
        // and no redraw is triggered here.
        if(this.order.getProducts() != null) {
            this.products = this.order.getProducts();
        }
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions, so they shift when products are added or removed.
        return i;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vholder;

        if (convertView == null) {
            LayoutInflater inflater = ((Activity)this.context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_ord_list_item_row, parent, false);
            vholder = new ViewHolder();
            vholder.rowLayout = convertView.findViewById(R.id.ord_layout);
            vholder.qtyText = convertView.findViewById(R.id.ord_list_row_qta);
            vholder.nameText = convertView.findViewById(R.id.ord_list_row_text);
            vholder.variantText = convertView.findViewById(R.id.ord_list_row_text_var);
            vholder.priceText = convertView.findViewById(R.id.ord_list_row_price);
            convertView.setTag(vholder);
        } else {
            vholder = (ViewHolder) convertView.getTag();
        }
        MenuController menu = AppController.getInstance().getOrderFlow();
        Product product = products.get(position);
        // %d requires the quantity to be an integer type.
        vholder.qtyText.setText(String.format("%d", product.getQta()));
        vholder.nameText.setText(OrderUtils.nameOf(product.getId(), menu));
        if(product.getOptions() != null && product.getOptions().size() > 0) {
            String opts = "";
            List<String> options = OrderUtils.describeOptions(product, order, menu);
            // Options are joined with a trailing comma that is then trimmed: descriptions "a" and
            // "b" give "a,b," and then "a,b". An empty description list leaves an empty string.
            Iterator<String> iter = options.iterator();
            while(iter.hasNext()) {
                opts += iter.next() + ",";
            }
            if(opts.length() > 0)
                opts = opts.substring(0, opts.length() -1);
            vholder.variantText.setText(opts);
            vholder.variantText.setVisibility(View.VISIBLE);
            // A row last used for a line without options has its name centred: it goes back on top.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vholder.nameText.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            vholder.nameText.setLayoutParams(layoutParams);
        } else {
            // The variant view stays INVISIBLE rather than GONE, so its space remains in the
            // layout.
            vholder.variantText.setVisibility(View.INVISIBLE);
            // A copy of the params gets vertical centring, plus placement between the quantity and
            // price views. The margins 13 and 5 are in pixels.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(vholder.nameText.getLayoutParams());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, vholder.qtyText.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, vholder.priceText.getId());
            layoutParams.leftMargin = 13;
            layoutParams.rightMargin = 5;
            vholder.nameText.setLayoutParams(layoutParams);

        }
        vholder.priceText.setText(Utils.formatCurrency(OrderUtils.lineTotal(product)));
        // Selected rows get the list_selection background with white text. Every other row is
        // reset to white with black text, which a recycled row needs.
        if(this.selectedPosition != -1 && position == this.selectedPosition) {
            int selColor =  context.getResources().getColor(R.color.list_selection);
            vholder.rowLayout.setBackgroundColor(selColor);
            vholder.qtyText.setTextColor(Color.WHITE);
            vholder.nameText.setTextColor(Color.WHITE);
            vholder.variantText.setTextColor(Color.WHITE);
            vholder.priceText.setTextColor(Color.WHITE);
        } else {
            vholder.rowLayout.setBackgroundColor(Color.WHITE);
            vholder.qtyText.setTextColor(Color.BLACK);
            vholder.nameText.setTextColor(Color.BLACK);
            vholder.variantText.setTextColor(Color.BLACK);
            vholder.priceText.setTextColor(Color.BLACK);
        }
        return convertView;
    }



    private static class ViewHolder {
        RelativeLayout rowLayout;
        TextView qtyText;
        TextView nameText;
        TextView variantText;
        TextView priceText;
    }
}
