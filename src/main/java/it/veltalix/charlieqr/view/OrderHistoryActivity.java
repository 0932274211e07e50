/*
 * Shows one past order of the current table as product lines with an order subtotal, optional
 * delivery cost and grand total. onCreate takes an index from the "EXTRA_HIS_SELECTION" extra,
 * loads the table's orders from the repository, sorts them by date with the same comparator as
 * OrdersHistoryActivity so the index points at the same order, and deserializes that record. Only
 * when this succeeds does setupList build the adapter and the totals. Tapping a line shows its
 * description in a toast, and back returns RESULT_CANCELED.
 */
package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.model.pojo.Product;
import it.veltalix.charlieqr.util.OrderDateComparator;
import it.veltalix.charlieqr.util.Utils;

import java.util.Collections;
import java.util.List;

/**
 * The Order history activity class.
 *
 */
public class OrderHistoryActivity extends Activity implements AdapterView.OnItemClickListener {
	private AppController appController;
	/**
	 * Stays null when loading fails; then no list or totals are set up.
	 */
	private Order order;
	private OrderRecord orderRecord;
	private ProductAdapter adapter;
	private TextView totalText;
	private TextView orderText;
	private TextView deliveryText;
	/**
	 * -1 until a row is tapped.
	 */
	private int selectedPosition;

	/**
	 * Sets setupList.
	 */
	private void setupList() {
		orderText = findViewById(R.id.txt_his_order);
		totalText = findViewById(R.id.txt_his_tav_tot);
		deliveryText = findViewById(R.id.txt_his_order_delivery_cost);
        
		ListView list = findViewById(R.id.list_his_order);
		list.setOnItemClickListener(this);		
		this.adapter = new ProductAdapter(this);
		// The adapter gets the order before updateTotals, which sums over adapter.getProducts().
		this.adapter.setOrder(this.order);
		list.setAdapter(this.adapter);
		this.updateTotals();
	}

	/**
	 * Update totals.
	 */
	private void updateTotals () {
		String txt = "";
		String newRow;
		
		// The table prefix appears only for a table number above zero, for example "Table: 12/BIS
		// - " when tavBis is above zero.
		if(order!=null && order.getTavNum() > 0) {
			newRow = getResources().getString(R.string.table) + ": ";
			newRow += order.getTavNum();
			if(order.getTavBis() > 0) {
				newRow += "/BIS";
			}
			newRow += " - " ;
			txt += newRow;
		}

		double tot = 0;
		newRow = getResources().getString(R.string.total) + ": ";
		txt += newRow; 

		for(Product e : adapter.getProducts()) {
			tot += OrderUtils.lineTotal(e);
		}
		
		newRow = getResources().getString(R.string.btn_ordine) + ": " + Utils.formatCurrency(tot);
		orderText.setText(newRow);

		double delCost = 0;
		// order is not null here, since setupList runs only after a successful load.
		if(order.getDelivery() ) {
			deliveryText.setText(getResources().getString(R.string.txt_ord_ta_data_delivery) + ": " +Utils.formatCurrency(order.getDeliveryCost()));
			deliveryText.setVisibility(TextView.VISIBLE);
			delCost = order.getDeliveryCost();
		} else {
			deliveryText.setVisibility(TextView.GONE);			
		}
		tot += delCost;
		
		txt += Utils.formatCurrency(tot);
		totalText.setText(txt);
		TextView pay = findViewById(R.id.txt_his_order_pay);
		pay.setVisibility(TextView.GONE);
	}

	/**
	 * Handles the back pressing.
	 */
	@Override
	public void onBackPressed() {
		Intent in = new Intent();
		// OrdersHistoryActivity reloads its list only on RESULT_OK, so leaving here does not
		// trigger a reload.
		setResult(RESULT_CANCELED, in);
		finish();		
	}
	
	/**
	 * On create .
	 *
	 * @param savedInstanceState The bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_history);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		this.appController = AppController.getInstance();
		order = null;
		Intent intent = getIntent();
		// With the default of -1, orders.get fails, the catch leaves order null and nothing is
		// shown.
		final int index = intent.getIntExtra("EXTRA_HIS_SELECTION", -1);
    	MenuController controller = this.appController.getOrderFlow();
		Repository database = DataController.getInstance(this);
		try {
			// Any failure while opening, listing, indexing or deserializing is logged, and the
			// finally block closes the repository in every case.
			database.open();
			List<OrderRecord> orders = database.listOrders(controller.getTable().getId()); 
			Collections.sort(orders, new OrderDateComparator());
			orderRecord = orders.get(index);
        	order = OrderUtils.deserialize(orderRecord);
    	} catch(Exception e) {
    		order = null;
    		Log.e("OrderHistoryActivity",e.getMessage(),e);
    	} finally {
    		database.close();
		}
        selectedPosition = -1;
         
		if(order != null) {
			OrderUtils.isAllowedFor(order, this.appController.getOrderFlow().getTable(), true);
			this.setupList();
		}
    }
	
	/**
	 * On item click.
	 *
	 * @param parent The view adapter.
	 * @param view The view.
	 * @param position The position of the view.
	 * @param id The id of the view.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.selectedPosition = position;
		adapter.setSelectedIndex(selectedPosition);
		// The tapped product is described through the current order flow and shown as a toast.
		String msg = OrderUtils.describeLine(adapter.getProducts().get(selectedPosition), AppController.getInstance().getOrderFlow());
		Utils.showToast(msg, this,1000*5);
	}
}
