package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Dish;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.OrderUtils;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The options activity class.
 *
 */
public class OptionsActivity extends Activity implements AdapterView.OnItemClickListener {
	// Strutture riutilizzabili.
	private TextView prodText;
	private TextView descText;
	/**
	 * positiveVars and negativeVars together may hold at most place.getMaxVariations() entries.
	 */
	private List<Dish> positiveVars;
	private List<Dish> negativeVars;
	private List<Dish> options;
	private ListView listView;
	private PriceListAdapter adapter;
	private Table place;
	private int selectedOptionId;
	
	/**
	 * The ConfirmClickListener.
	 *
	 */
	private class ConfirmClickListener implements DialogInterface.OnClickListener {
		private Activity context;

		ConfirmClickListener(Activity context) {
			this.context= context;
		}

		/**
		 * manages the onClick event.
		 * complete by adding the product to the current order
		 * @param dialog the alert box
		 * @param which which button had been chosen
		 */
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_POSITIVE falls through into the empty BUTTON_NEGATIVE case. Either button
			// then clears the selected menu and closes the activity.
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				// Add product to order
				AppController controller = AppController.getInstance();
				Menu selectedMenu = controller.getOrderFlow().getCurrentMenu();
				// selectedOptionId is -1 when no "MOID" extra was given. Otherwise that item is put first
				// in positiveVars before the order is built.
				if(selectedOptionId >= 0) {
					Dish p = controller.getOrderFlow().getDishById(selectedOptionId);
					positiveVars.add(0,p);
				}
				OrderUtils.addCustomized(selectedMenu, positiveVars, negativeVars, controller.getOrder());
				
			case DialogInterface.BUTTON_NEGATIVE:
				//continue
			}
			// Close the activity
			AppController.getInstance().getOrderFlow().selectMenu(null);
			context.finish();
		}
		
	}

	/**
	 * Loads variants.
	 */
	private void loadVariants() {
		MenuController orderFlow = AppController.getInstance().getOrderFlow();
		Category currentTag = orderFlow.getSelectedCategory();
		// Adapter positions index this list directly, so the adapter must be built on the same
		// list.
		options = orderFlow.getItemsOf(currentTag,orderFlow.getCurrentMenu(),false); 
		adapter = new PriceListAdapter(this,R.layout.listview_opt_item_row, options);
		listView.setAdapter(adapter);
	}

	/**
	 * Inits the views.
	 */
	private void initViews() {
		descText = findViewById(R.id.var_desc);
		descText.setText("");
		prodText = findViewById(R.id.var_txt_prod);
		Menu currentMenu = AppController.getInstance().getOrderFlow().getCurrentMenu();
		String txt = currentMenu.toString() + "(" + Utils.formatCurrency(currentMenu.getPrice());
		txt = txt + ")";
		prodText.setText(txt);
		this.listView = findViewById(R.id.var_list);
		this.listView.setOnItemClickListener(this);
		this.loadVariants(); 
	}

	/**
	 * Refresh totals.
	 */
	private void refreshTotals() {
		Menu menu = AppController.getInstance().getOrderFlow().getCurrentMenu();
		// The total is the base price, plus getPriceWith of each positive variant, plus
		// getPriceWithout of each negative one. For example, price 8.00 with one positive costing
		// 1.50 and one negative priced 0.00 gives 9.50.
		double total = menu.getPrice();
		String txt = "";
		
		List<String> txts = new ArrayList<>();
		for(Dish p : positiveVars) {
			total += p.getPriceWith();
			txts.add("+" + p.toString());
		}
		for(Dish p : negativeVars) {
			total += p.getPriceWithout();
			txts.add("-" + p.toString());
		}
		
		txt = menu.toString() + "(" + Utils.formatCurrency(total) +  ")";
		prodText.setText(txt);
		
		// Sorting as strings puts every "+" entry before every "-" entry, because '+' sorts before
		// '-'.
		Collections.sort(txts);
		txt = "";
		for(String row : txts) 
			txt += row + " ";
		descText.setText(txt);
	}

	/**
	 * Handles the user interaction for adding a negative variant.
	 *
	 * @param v the v
	 */
	public void actionAddNegativeVar(View v) {
		// Does nothing while no row is selected (position -1).
		if(this.adapter.getSelectedPosition() >= 0) {
			Dish d = this.options.get(this.adapter.getSelectedPosition());
			// Pressing minus on a dish that is already a positive variant removes one occurrence
			// of it and adds no negative.
			if(positiveVars.contains(d)) {
				int a = positiveVars.indexOf(d);
				if(a >= 0) {
					positiveVars.remove(a);
				}
			} else if(! negativeVars.contains(d)) {
				// The combined count must stay below getMaxVariations(); with a cap of 3, at most three
				// variants fit.
				if(positiveVars.size() + negativeVars.size() < place.getMaxVariations()) {
					negativeVars.add(d);
				} else {
					Utils.showToast(getResources().getString(R.string.err_no_more_options),this,Toast.LENGTH_SHORT);
				}
			}
			this.refreshTotals();
		}
	}

	/**
	 * Handles the user interaction for adding a positive variant.
	 *
	 * @param v the v
	 */
	public void actionAddPositiveVar(View v) {
		if(this.adapter.getSelectedPosition() >= 0) {
			Dish d = this.options.get(this.adapter.getSelectedPosition());
			if(negativeVars.contains(d)) {
				int a = negativeVars.indexOf(d);
				if(a >= 0) {
					negativeVars.remove(a);
				}
			} else {
				if(positiveVars.size() + negativeVars.size() < place.getMaxVariations()) {
					positiveVars.add(d);
				} else {
					Utils.showToast(getResources().getString(R.string.err_no_more_options),this,Toast.LENGTH_SHORT);
				}
			}
			this.refreshTotals();
		}
	}

	/**
	 * Handles the user interaction for deleting a variant.
	 *
	 * @param v the v
	 */
	public void actionDelVar(View v) {
		if(this.adapter.getSelectedPosition() >= 0) {
			// Clears every variant, not just the selected row; the selection only enables the
			// action.
			this.positiveVars.clear();
			this.negativeVars.clear();
			this.refreshTotals();
		}
	}

	/**
	 * Handles the user interaction for Showing the Selected variant list.
	 *
	 * @param v the v
	 */
	public void actionShowSelectedVarList(View v) {
		List<String> list = new ArrayList<>();
		for(Dish p : positiveVars) {
			list.add("+" + p.toString());
		}
		for(Dish p : negativeVars) {
			list.add("-" + p.toString());
		}
		Collections.sort(list);
		String txt = "";
		for(String s : list) 
			txt += s+"\n";
		Utils.showAlert(getResources().getString(R.string.msg_list_variazioni), txt, OptionsActivity.this);
	}

	/**
	 * Handles the back pressing.
	 */
	@Override
	public void onBackPressed() {
		// Both branches use the same listener, and only the confirmation message differs.
		if(positiveVars.size() == 0 && negativeVars.size() == 0 ) {
			Utils.showConfirmDialog(
					getResources().getString(R.string.warning),
					getResources().getString(R.string.msg_confirm_var_add_prod),
					OptionsActivity.this,
					new ConfirmClickListener(OptionsActivity.this));				
		} else {
			Utils.showConfirmDialog(
					getResources().getString(R.string.warning),
					getResources().getString(R.string.msg_confirm_var_add_prod_var),
					OptionsActivity.this,
					new ConfirmClickListener(OptionsActivity.this));
		}
	}

	/**
	 * Option activity onCreate method.
	 * @param state the new state to create the activity.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Set up ui and references
		setContentView(R.layout.activity_options);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
		positiveVars = new ArrayList<>();
		negativeVars = new ArrayList<>();
		// The place's getMaxVariations() sets the variant cap used by the add actions.
		place = AppController.getInstance().getOrderFlow().getTable();
		Intent intent = getIntent();
		this.selectedOptionId = intent.getIntExtra("MOID", -1);
		this.initViews();
	}

	/**
	 * When an item of the list view is clicked, this method records the information about the item itself.
	 *
	 * @param parent The adapter view.
	 * @param v The view.
	 * @param position The position of the item.
	 * @param id The id of the row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		this.adapter.setSelectedPosition(position);
	}
}
