/*
 * Lists the stored places sorted by distance from the device, and opens a place's menu when a row
 * is tapped or a scanned QR code is parsed. Both paths call AppController.loadMenu with this
 * activity as the MenuController.MenuCallback, so onSuccess or onError finishes the selection and
 * resets the busy flag. When QR data is present, either callback also starts a background sync of
 * the other places in the QR's group. The busy, clickable and returningFromScan flags are shared
 * between the click handlers, the scan result and onResume, which resets busy and the table number
 * only when not returning from a scan. Long presses offer delete or clear actions on a place, or
 * open the account screen.
 */
package it.veltalix.charlieqr.view;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Item;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.location.LocationTracker;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.menu.Table.TableStatus;
import it.veltalix.charlieqr.model.pojo.FieldValue;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.util.QrData;
import it.veltalix.charlieqr.util.QrParseException;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Activity showing the list of places.
 */
public class PlacesActivity extends Activity implements
		OnItemClickListener,
		OnItemLongClickListener,
		MenuController.MenuCallback,
		OnLongClickListener {
	
	private static final String LOGTAG = "PlacesActivity";
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult, which
	 * restarts the scan once the camera permission is granted.
	 */
	private static final int PERMISSION_CAMERA_REQ_ID = 1000;
	
	/**
	 * Table number taken from the scanned QR. onResume sets it to -1 except right after a scan,
	 * and onSuccess copies it into the order only when it is greater than 0.
	 */
	private int tavNumber;
	/**
	 * Bis flag from the QR, written into the order by onSuccess as 1 or 0.
	 */
	private boolean tavBis;
	/**
	 * True while a menu load started by a row tap is pending. onItemClick ignores taps while it is
	 * set, and onSuccess, onError and onResume clear it.
	 */
	private boolean busy;
	/**
	 * Set by onActivityResult so that the following onResume keeps tavNumber and busy instead of
	 * resetting them; that onResume then clears it.
	 */
	private boolean returningFromScan;
	
	/**
	 * To avoid repeated clicks on buttons in quick succession
	 */
	private boolean clickable; 

	/**
	 * Rows shown by the adapter; click positions index into this list. sortPlaces clears and
	 * refills it from allPlaces.
	 */
	private List<Table> places;
	/**
	 * Every place read by loadPlaces from the repository, with its distance set.
	 */
	private List<Table> allPlaces;

	private PlacesAdapter adapter;
	
	/**
	 * Fetches from the API the places grouped with placeId, then loads and saves each one locally,
	 * except currentPlaceId.
	 */
	private class PlaceSyncTask extends AsyncTask<Void, Void, Void> {
		
		private Activity activity;
		private int placeId;
		private int currentPlaceId;
		
		PlaceSyncTask(Activity activity, int placeId, int currentPlaceId) {
			this.activity = activity;
			this.placeId = placeId;
			this.currentPlaceId = currentPlaceId;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			Repository dc = DataController.getInstance(activity);
			try {
				dc.open();
				// Each returned field is parsed as a place id. A non-numeric field or a failed
				// load is swallowed, so the remaining ids are still processed.
				for (FieldValue nearPlace : ResponseParser.parseFieldValues(ApiClient.getInstance().getLocaleGroup(placeId))) {
					try {
						int id = Integer.parseInt(nearPlace.getField());
						// The scanned place itself is skipped, so only the other places of the
						// group are stored here.
						if (id != currentPlaceId) {
							dc.savePlace(dc.loadPlace(id, null, true));
						}
					}
					catch (Exception e) { }
				}
			} catch (Exception e) {
				Log.e(LOGTAG, e.getMessage(), e);
			} finally {
				// Runs even when the API call or the parsing throws, so the repository opened
				// above is always closed.
				dc.close();
			}
			return null;
		}
		
		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Void result) { }
	};
	
	/**
	 * Launches the system activity to scan QR codes.
	 */
	private void startQrScan() {
		
		// A network connection is checked first. Next the camera permission is checked; without it
		// the permission is requested, and onRequestPermissionsResult calls this method again if
		// it is granted.
		boolean connected = Utils.isNetworkAvailable(this);
		
		if (!connected) {
			Utils.showToast(getResources().getString(R.string.err_no_connection), this, 5000);
		}
		else if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
	
			// The result comes back in onActivityResult with request code 1, carrying the text in
			// the "SCAN_RESULT" extra.
			Intent intent = new Intent("com.google.zxing.client.android.SISMSCAN");
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			
			startActivityForResult(intent, 1);
		}
		else {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.CAMERA },
					PERMISSION_CAMERA_REQ_ID);
		}
	}
	
	/**
	 * Refreshes the view associated to the ListView.
	 */
	private void refreshAdapter() {
	
		// Builds a new adapter over the current places list on every call; called from onResume
		// and after a place is deleted.
		ListView lv = findViewById(R.id.list_places);
		lv.setAdapter(
				adapter = new PlacesAdapter(
					this,
					R.layout.listview_selection_info_item_row,
					places
				)
			);
	}
	
	
	private void bindListeners() {
		
		ListView lv = findViewById(R.id.list_places);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(this);
		
		ImageButton lbtn = findViewById(R.id.btn_places_login);
        lbtn.setOnLongClickListener(this);
	}
	
	
	/**
	 * The distance is -1 when the location lookup threw, 0 when there is no fix or
	 * a coordinate is exactly 0, otherwise metres from the device to the place. On any failure
	 * places keeps its old content and an alert is shown.
	 */
	private void loadPlaces() {
		
		// The repository is opened here and closed in the finally block, even when listing or
		// location lookup fails.
		Repository dc = DataController.getInstance(this);
		
		try {
			dc.open();
			allPlaces = dc.listPlaces();
			//To calculate capacities:
	    	double longitude = 0, latitude = 0;
	    	boolean noLocation = false;
	    	try {
				Location loc = LocationTracker.getInstance().getGpsLocation();
				// A GPS fix is preferred; the network location is used only when GPS returns null.
				if (loc==null) loc = LocationTracker.getInstance().getNetworkLocation();
				if (loc != null) {
					latitude = loc.getLatitude();
					longitude = loc.getLongitude();
				}
	    	}
	    	catch (Exception e) {
	    		noLocation = true;
	    		Log.d(LOGTAG, e.getMessage(), e);
	    	}
	    	for (Table place: allPlaces) {
	    		if (noLocation)
	    			place.setDistance(-1);
	    		else if (latitude==0||longitude==0)
					place.setDistance(0);
				else {
		    		int d = Utils.distanceInMeters(
		    				latitude,
		    				longitude,
							place.getLatitude(),
							place.getLongitude());
					place.setDistance(d);
				}
	    	}
	    	sortPlaces();
		}
		catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			String msg = getResources().getString(R.string.err_data);
			Utils.showAlert(getResources().getString(R.string.error), msg, this);
		}
		finally {
			dc.close();
		}
	}
	
	
	/**
	 * Sorts allPlaces by Table's natural ordering and copies it into places. places stays the same
	 * list object, emptied first so no row appears twice.
	 */
	private void sortPlaces() {
		places.clear();
		Collections.sort(allPlaces);
		places.addAll(allPlaces);
	}
	
	
	/**
	 * Disables the clickable-guarded handlers for 3000 ms. The Handler is bound to the calling
	 * thread's looper, so the reset runs on the UI thread.
	 */
	private void blockClicksBriefly() {
		clickable = false;
		new Handler().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	clickable = true;
		    }
		}, 3000);
	}
	
	
	/**
	 * Reloads places so that statuses are current, then branches on the selected table's status.
	 * Suspended or Canceled show a warning and clear the highlight. Any other status opens
	 * CategoriesActivity, after a toast if it is NotAvailable or Closed.
	 */
	@Override
	public void onSuccess() {
		
		loadPlaces();
		
		Table selected = AppController.getInstance().getOrderFlow().getTable();
		if (selected.getStatus()==TableStatus.Suspended) {
			busy = false;
			adapter.setSelectedPosition(-1);
			String title = getResources().getString(R.string.warning);
			String text = getResources().getString(R.string.err_place_susp);
			Utils.showAlert(title, text, this);
		}
		else if (selected.getStatus() == TableStatus.Canceled) {
			busy = false;
			adapter.setSelectedPosition(-1);
			String title = getResources().getString(R.string.warning);
			String text = getResources().getString(R.string.err_place_del);
			Utils.showAlert(title, text, this);
		}
		else {
			if (selected.getStatus() == TableStatus.NotAvailable)
				Utils.showToast(getResources().getString(R.string.err_place_not_available), this, Toast.LENGTH_LONG);
			else if (selected.getStatus() == TableStatus.Closed)
				Utils.showToast(getResources().getString(R.string.err_place_closed), this, Toast.LENGTH_LONG);
			AppController.getInstance().setPlaceId(selected.getId());
			Order order = AppController.getInstance().getOrder();
			// For example, a QR with table number 5 puts table 5 into the order. After a plain row
			// tap, onResume has set tavNumber to -1, so the order's table number is left as is.
			if (tavNumber>0)
				order.setTavNum(tavNumber);
			order.setTavBis(tavBis?1:0);
			busy = false;
			startActivity(new Intent(this, CategoriesActivity.class));
		}
		
		//Sync from the place group
		QrData qrd = AppController.getInstance().getQrData();
		if (qrd!=null) {
			int nextId = qrd.getGroupId();
			if (nextId>=0) {
				new PlaceSyncTask(this, nextId, qrd.getPlaceId()).execute();
			}
		}
	}
	
	
	/**
	 * Opens FacebookActivity unless clicks are currently blocked.
	 */
	public void actionFBLogin(@SuppressWarnings("unused") View v) {
		if (clickable) {
			blockClicksBriefly();
			startActivity(new Intent(this, FacebookActivity.class));
		}
	}
	
	
	/**
	 * Opens customer login with auto-login turned off; the result comes back with request code 20.
	 */
	@SuppressWarnings("unused")
	public void actionGoToCustomerLogin(View v) {
		if (clickable) {
			blockClicksBriefly();
			Intent intent = new Intent(this, CustomerLoginActivity.class);
			intent.putExtra("INTENT_CUSTOMER_LOGIN_AUTOLOGIN", false);
			startActivityForResult(intent, 20);
		}
	}
	
	
	@SuppressWarnings("unused")
	public void actionScanQR(View v) {
		startQrScan();
	}
	
	
	@Override
	public void onError(String error) {
		// Clears busy and the highlight so that another place can be picked after loadMenu reports
		// the error.
		busy = false;
		adapter.setSelectedPosition(-1);
		Utils.showAlert(getResources().getString(R.string.error), error, this);
		
		//Sync from the place group
		QrData qrd = AppController.getInstance().getQrData();
		if (qrd!=null) {
			int nextId = qrd.getGroupId();
			if (nextId>=0) {
				new PlaceSyncTask(this, nextId, qrd.getPlaceId()).execute();
			}
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only results for request code 1 are handled, and a cancelled scan (any result code other
	    // than RESULT_OK) does nothing.
	    if (requestCode==1) {
	        if (resultCode==RESULT_OK) {
	            final String result = intent.getStringExtra("SCAN_RESULT");
	            // onActivityResult runs before onResume, so setting this flag here keeps the
	            // scanned table number through the coming resume.
	            returningFromScan = true;
	            try {
					blockClicksBriefly();
					
	    			QrData qrData = new QrData(result);
	    			AppController app = AppController.getInstance();
	    			app.setServerUrl(qrData.getServerUrl());
	    			
	    			// save is true only when no earlier QR data was stored; the new QR data then
	    			// replaces it.
	    			boolean save = app.getQrData() == null;
	    			app.setQrData(qrData);
	    			
	    			// The fourth argument is true when the QR carries no positive table number.
	    			app.loadMenu(this, qrData.getPlaceId(), save, qrData.getTableNumber()<=0, this);
	    			
	    			// For example, a QR table number of 0 sets tavNumber to 0, which onSuccess
	    			// does not copy because it needs a value above 0. A negative number leaves the
	    			// previous tavNumber.
	    			if (qrData.getTableNumber()>=0) tavNumber = qrData.getTableNumber();
	    			tavBis = qrData.isTableBis();
	    			
				} catch (QrParseException e) {
					// An unparsable QR shows an alert. The server URL and the stored QR data are
					// left untouched, because QrData's constructor threw before they were set.
					String msg = getResources().getString(R.string.err_qr_scan);
					Utils.showAlert(getResources().getString(R.string.error), msg, this);
				}
	        }
	    }
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_places);
		
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) actionBar.hide();
		
		// places must exist before loadPlaces, since sortPlaces clears and fills it.
		places = new ArrayList<Table>();
		returningFromScan = false;
		clickable = true;
		
		// Location settings are checked before the first loadPlaces, which reads the device
		// location.
		Utils.checkLocationSettings(this, true);
		
		loadPlaces();
        
		bindListeners();
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The list view is disabled here and is enabled again only in onResume, after the user
		// returns from the screen this selection opens.
		blockClicksBriefly();
		
		ListView lv = findViewById(R.id.list_places);
		lv.setEnabled(false);
		
		if (!busy) {
			
			Table place = places.get(position);

			//Highlight selected item:
			busy = true;
			adapter.setSelectedPosition(position);
			
			// save is true when QR data had been stored. That data is then cleared, so onSuccess
			// and onError skip the group sync for a tapped row.
			boolean save = AppController.getInstance().getQrData() != null;
			//Remove qr data
			AppController.getInstance().setQrData(null);
			
			AppController.getInstance().loadMenu(this, place.getId(), save, true, this);
		}
	}
	
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		// Offers delete (positive button) and clear (neutral button) actions for the pressed
		// place.
		if (clickable) {
			blockClicksBriefly();
			Table place = places.get(position);
			AlertDialog.Builder bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	        bld.setTitle(place.getName());
	        bld.setMessage(getResources().getString(R.string.msg_place_action));
	        DialogInterface.OnClickListener deleteListener =
	        		new DeletePlaceListener(this, place.getId());
	        bld.setPositiveButton(getResources().getString(R.string.txt_place_action_del), deleteListener);
	        DialogInterface.OnClickListener clearListener =
	        		new ClearPlaceListener(this, place.getId());
	        bld.setNeutralButton(getResources().getString(R.string.txt_place_action_clear), clearListener);
	        bld.setCancelable(true);
	        bld.show();
		}
        
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
	}
	
	
	@SuppressWarnings("unused")
	@Override
	public boolean onLongClick(View v) {
		if (clickable) {
			blockClicksBriefly();
			// A long press on the login button opens AccountActivity.
			startActivity(new Intent(this, AccountActivity.class));
		}
		return true;
	}
	
	
	@Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        );
        if (requestCode == PERMISSION_CAMERA_REQ_ID) {
            // The current permission state is checked again instead of reading grantResults.
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED) {
            	Utils.showAlert(getResources().getString(R.string.warning), getResources().getString(R.string.err_no_camera_access), this);
            }
            else {
            	startQrScan();
            }
        }
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		ListView lv = findViewById(R.id.list_places);
		lv.setEnabled(true);
		
		// After a scan, the busy flag and tavNumber set from the scan survive this resume;
		// otherwise they are reset. Permissions are requested only on API 23 and above.
		if (!returningFromScan) {
			
			tavNumber = -1;
			busy = false;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Utils.requestLocationPermission(this);
				Utils.requestStoragePermission(this);
			}
		}
		else
			returningFromScan = false;
		
		refreshAdapter();
		
		// An active session is logged out each time this screen resumes.
		Item item = AppController.getInstance().getSession();
		if (item!=null&&item.isActive())
			AppController.getInstance().logoutAccount();
		
		ImageButton ib = findViewById(R.id.btn_places_fblogin);
		// The Facebook login button is shown only if some place's login type contains "FB".
		ib.setVisibility(View.INVISIBLE);
		for (Table place: places) {
			if (place.getLoginType().contains("FB")) {
				ib.setVisibility(View.VISIBLE);
				break;
			}
		}
	}
	
	
	/**
	 * A listener associated to the dialog asking for deleting a place.
	 */
	private class DeletePlaceListener implements OnClickListener {
		
		private Activity activity;
		private Integer placeId;
		
		private DeletePlaceListener(Activity activity, int placeId) {
			this.activity = activity;
			this.placeId = placeId;
		}
		
		/**
		 * Handles the action.
		 */
		@SuppressWarnings("unused")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Repository dataController = DataController.getInstance(activity);
			try {
				dataController.open();
				dataController.deletePlace(placeId);
				// places is replaced with the repository's list directly, without the distances or
				// ordering that loadPlaces applies, and a new adapter is built over it.
				places = dataController.listPlaces();
				refreshAdapter();
				String msg = activity.getResources().getString(R.string.msg_place_action_remove);
				Utils.showToast(msg, activity, 5000);
			}
			catch (Exception e) {
				String msg = activity.getResources().getString(R.string.err_place_action_remove);
				Utils.showToast(msg, activity, 5000);
			}
			finally {
				dataController.close();
			}
		}
	}
	
	/**
	 * A listener associated to the dialog asking for clearing a place.
	 */
	private class ClearPlaceListener implements OnClickListener {
		
		private Activity activity;
		private Integer placeId;
		
		private ClearPlaceListener(Activity activity, int placeId) {
			this.activity = activity;
			this.placeId = placeId;
		}
		
		/**
		 * Handles the action.
		 */
		@SuppressWarnings("unused")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Clears the stored data of the place and leaves the list as it is; failures show
				// an error toast.
				DataController.getInstance(activity).resetPlace(placeId);
				String msg = activity.getResources().getString(R.string.msg_place_action_clear);
				Utils.showToast(msg, activity, 5000);
			}
			catch (Exception e) {
				String msg = activity.getResources().getString(R.string.err_place_action_clear);
				Utils.showToast(msg, activity, 5000);
			}
		}
	}
	
	
	@SuppressWarnings("unused")
	public void onTapHelp(View view) {
		if (clickable) {
			blockClicksBriefly();
			Intent intent = new Intent(this, HelpActivity.class);
			// The device language code picks the help page, so "it" gives the path
			// help_android_it.
			String language = Locale.getDefault().getLanguage();
			String url = String.format("http://%s/A/help_android_%s/index.html", "www.orderapp.example", language);
			intent.putExtra("INTENT_EXTRA_WEB", url);
			startActivity(intent);
		}
	}
	

}
