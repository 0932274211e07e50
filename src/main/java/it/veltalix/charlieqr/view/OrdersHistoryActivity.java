package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderRecord;
import it.veltalix.charlieqr.util.OrderDateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Orders history activity class.
 *
 */
public class OrdersHistoryActivity extends Activity implements AdapterView.OnItemClickListener {
	private MenuController store;
	private OrdersHistoryAdapter adapter;
	private int selectedPosition;
	private Repository database;

	/**
	 * Sets setupList.
	 */
	private void setupList() {
		ListView listView = findViewById(R.id.list_his_ords);
		listView.setOnItemClickListener(this);
		List<OrderRecord> orders = new ArrayList<>();
		// On failure orders stays an empty list, so the screen shows no rows instead of crashing.
		try {
			database.open();
			orders = database.listOrders(store.getTable().getId());
		} catch(Exception e) {
			
		} finally {
			database.close();
		}
		// The detail screen re-sorts with the same comparator, so a row position stays a valid
		// index there.
		Collections.sort(orders, new OrderDateComparator());
		this.adapter = new OrdersHistoryAdapter(this);
		this.adapter.setOrders(orders);
		listView.setAdapter(adapter);
		listView.smoothScrollToPosition(0);
	}

	/**
	 * Reloads the order list when the order detail activity returns with RESULT_OK.
	 * @param requestCode The request code.
	 * @param resultCode the result code.
	 * @param data the data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 500 is the request code used when opening the detail in onItemClick.
        if (requestCode == 500) {
			// The detail screen's back press returns RESULT_CANCELED, so that path never reloads
			// the list.
			if(resultCode == RESULT_OK) {
	    		List<OrderRecord> orders = new ArrayList<>();
	    		try {
	    			database.open();
	    			orders = database.listOrders(store.getTable().getId());
	    		} catch(Exception e ) {
	    			return; // the shown list stays
	    		} finally {
	    			database.close();
	    		}
	    		Collections.sort(orders, new OrderDateComparator());
	    		adapter.setOrders(orders);
	    		adapter.refresh();
			}
        }
	}
	
	/**
	 * On create.
	 *
	 * @param savedInstanceState the saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_history);
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		this.selectedPosition = -1;
		this.store = AppController.getInstance().getOrderFlow();
		database = DataController.getInstance(this);
		this.setupList();
	}
	
	/**
	 * On item click.
	 *
	 * @param parent the parent.
	 * @param view the view.
	 * @param position the position.
	 * @param id the id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.selectedPosition = position;
		adapter.setSelectedPosition(position);
        Intent intent = new Intent(this, OrderHistoryActivity.class);
        // The row position is passed as the index into the sorted order list.
        intent.putExtra("EXTRA_HIS_SELECTION", selectedPosition);
        startActivityForResult(intent,500);
	}
}
