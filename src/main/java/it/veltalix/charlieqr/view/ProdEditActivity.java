/*
 * Shows the current description and price of the menu product given by the "PID" intent extra. It
 * lets the user insert a new product into the selected category, update this product, or delete
 * it. Each action button starts its own AsyncTask: it shows a progress dialog that can't be
 * cancelled, calls AppController on a background thread with values read from the two edit fields,
 * then dismisses the dialog and shows the returned string in a toast. category and product are set
 * once by loadProductFields during onCreate and are shared by all three tasks.
 */
package it.veltalix.charlieqr.view;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.menu.Category;
import it.veltalix.charlieqr.menu.Menu;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.util.Utils;

/**
 * Activity used to add, modify, or delete a product.
 */
public class ProdEditActivity extends Activity {
	
	/**
	 * Category selected in the order flow; inserts add the new product to it.
	 */
	private Category category;
	/**
	 * Product found by the "PID" extra, or null when the lookup throws a NullPointerException.
	 */
	private Menu product;
	
	private EditText descEdit;
	private EditText priceEdit;
	
	/**
	 * Populates the view containing the product info
	 */
	private void loadProductFields() {
		TextView descr = findViewById(R.id.txt_prod_edit_desc_current);
		TextView price = findViewById(R.id.txt_prod_edit_price_current);
		descEdit = findViewById(R.id.edt_prod_edit_desc);
		priceEdit = findViewById(R.id.edt_prod_edit_price);
		
		MenuController menuController = AppController.getInstance().getOrderFlow();
		category = menuController.getSelectedCategory();
		
		Intent intent = getIntent();
		// -1 when the intent has no "PID" extra.
		int productId = intent.getIntExtra("PID", -1);
		try {
			product = menuController.getMenuById(productId);
			descr.setText(product.toString());
			price.setText(Utils.formatCurrency(product.getPrice()));
		}
		catch (NullPointerException e) {
			// A null product, or a NullPointerException during the lookup, leaves the
			// current-value views unchanged; the edit fields still work for inserting.
			product = null;
		}
	}

	
	/**
	 * Uses a background task to add a new product.
	 */
	@SuppressWarnings("unused")
	public void actionAddNewProduct(View view) {
		new InsertProductTask(new Handler(),
				this,
				"Insert",
				"Insert").execute();
	}
	
	/**
	 * Confirms the changes to the product.
	 */
	@SuppressWarnings("unused")
	public void actionConfirmProductChanges(View view) {
		new UpdateProductTask(new Handler(),
				this,
				"Update",
				"Update").execute();
	}
	
	/**
	 * Asks to delete the product.
	 */
	@SuppressWarnings("unused")
	public void actionDeleteProduct(View view) {
		
		new DeleteProductTask(new Handler(),
				this,
				"Delete",
				"Delete").execute();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_edit);
		
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) actionBar.hide();
		
		loadProductFields();
	}
	
	/**
	 * A background task used to insert a new product.
	 */
	private class InsertProductTask extends AsyncTask<Void, Integer, String> {
		
		private Activity activity;
		private ProgressDialog progressDialog;
		
		public InsertProductTask(Handler handler,
				Activity context,
				String title,
				String message) {
			
			activity = context;
			// The dialog is built here and shown in onPreExecute, which runs on the UI thread
			// before doInBackground.
			progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
			progressDialog.setIndeterminate(true);
			if(title!=null)progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			double price;
			String descr;
			// Both fields must be non-empty, otherwise "errore" is returned. A price of "3.50"
			// parses to 3.5, while "3,50" throws and the task returns "Error".
			if (descEdit.getText().length()>0&&priceEdit.getText().length()>0) {
				try{
					price = Double.parseDouble(priceEdit.getText().toString());
					descr = descEdit.getText().toString();
					// On success, the string returned by insertProduct becomes the toast text.
					return AppController.getInstance().insertProduct(activity, category, price, descr);
				}
				catch(Exception e) { }
			}
			else return "errore";
			return "Error";
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only if it is still showing, and the result string is then
			// shown for 7000 ms.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Utils.showToast(result, activity, 7000);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
		
	}
	
	/**
	 * The background task used to modify the product.
	 */
	private class UpdateProductTask extends AsyncTask<Void, Integer, String> {
		
		private Activity activity;
		private ProgressDialog progressDialog;
		
		public UpdateProductTask(Handler handler,
				Activity context,
				String title,
				String message) {
			
			activity = context;
			progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
			progressDialog.setIndeterminate(true);
			if(title!=null)progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			double price;
			String descr;
			try{
				// There is no emptiness check here, so an empty price field fails to parse and the
				// task returns "Error".
				price = Double.parseDouble(priceEdit.getText().toString());
				descr = descEdit.getText().toString();
				return AppController.getInstance().updateProduct(activity, product, price, descr);
			}
			catch(Exception e) { }
			
			return "Error";
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Utils.showToast(result, activity, 7000);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
			
	}
	
	/**
	 * The background task used to delete the product.
	 */
	private class DeleteProductTask extends AsyncTask<Void, Integer, String> {
		
		private Activity activity;
		private ProgressDialog progressDialog;
		
		public DeleteProductTask(Handler handler,
				Activity context,
				String title,
				String message) {
			
			activity = context;
			progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
			progressDialog.setIndeterminate(true);
			if(title!=null)progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Passes the product loaded in loadProductFields and shows the returned string in a
			// toast, with no local error handling.
			return AppController.getInstance().deleteProduct(activity, product);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			Utils.showToast(result, activity, 7000);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}
			
	}
	
	
}
