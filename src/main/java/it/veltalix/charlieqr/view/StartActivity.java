/*
 * Entry screen that scans a table QR code, loads that place's menu and opens the category list.
 * actionStart runs startScan, which needs network and camera permission and launches a scanner
 * intent with request code 1. onActivityResult parses the result into QrData, stores it and the
 * server URL in AppController, and calls loadMenu with this activity as the MenuCallback.
 * onSuccess checks the table status before opening CategoriesActivity, and both onSuccess and
 * onError then start PlaceSyncTask for the code's group. onCreate also starts the text-loading and
 * version-check tasks when online, and navEnabled blocks repeat taps for three seconds after
 * navigating.
 */
package it.veltalix.charlieqr.view;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.appevents.AppEventsLogger;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.network.ApiClient;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Item;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.menu.MenuController;
import it.veltalix.charlieqr.menu.MenuController.MenuCallback;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.menu.Table.TableStatus;
import it.veltalix.charlieqr.model.pojo.FieldValue;
import it.veltalix.charlieqr.model.pojo.Order;
import it.veltalix.charlieqr.util.QrData;
import it.veltalix.charlieqr.util.QrParseException;
import it.veltalix.charlieqr.util.ResponseParser;
import it.veltalix.charlieqr.util.Utils;

import java.util.List;
import java.util.Locale;

public class StartActivity extends Activity implements MenuCallback {

    private static final int CAMERA_PERMISSION_CODE = 1000;

    /**
     * False for three seconds after a navigation or scan, during which the help, info and places
     * actions ignore taps.
     */
    private boolean navEnabled;
    /**
     * Table number from the last scan; an earlier value is kept when a new code carries a negative
     * number.
     */
    private int tavNum;
    /**
     * Whether the last scanned code is marked bis; written to the order as 1 or 0.
     */
    private boolean tavBis;

    private void startScan() {
        // Network is checked first, so without a connection no permission is asked for.
        if (Utils.isNetworkAvailable(this)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent("com.google.zxing.client.android.SISMSCAN");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                }
                // Request code 1 is the one onActivityResult matches.
                startActivityForResult(intent, 1);
            } else {
                // On a grant, onRequestPermissionsResult calls startScan again.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_CODE);
            }
        } else {
            Utils.showToast(getResources().getString(R.string.err_no_connection), this, 5000);
        }
    }

    private void disableNavTemporarily() {
        navEnabled = false;
        // The no-argument Handler posts to the calling thread's looper, here the UI thread, so
        // navEnabled is written on the thread that reads it.
        Handler handler = new Handler();
        // Each call schedules its own reset, so two calls a second apart re-enable navigation
        // three seconds after the first.
        handler.postDelayed(new Runnable() {
            public void run() {
                navEnabled = true;
            }
        }, 3000);
    }

    @Override
    public void onSuccess() {
        AppController controller = AppController.getInstance();
        MenuController menuController = controller.getOrderFlow();
        Table table = menuController.getTable();
        // Suspended and Canceled tables stop here with an alert; NotAvailable and Closed only show
        // a toast and still go on to the menu.
        if (table.getStatus() == TableStatus.Suspended) {
            String title = getResources().getString(R.string.warning);
            String body = getResources().getString(R.string.err_place_susp);
            Utils.showAlert(title, body, this);
        } else if (table.getStatus() == TableStatus.Canceled) {
                String title = getResources().getString(R.string.warning);
                String body = getResources().getString(R.string.err_place_del);
                Utils.showAlert(title, body, this);
            } else {
                if (table.getStatus() == TableStatus.NotAvailable) {
                    String msg = getResources().getString(R.string.err_place_not_available);
                    Utils.showToast(msg, this, Toast.LENGTH_LONG);
                } else {
                    if (table.getStatus() == TableStatus.Closed) {
                        String msg = getResources().getString(R.string.err_place_closed);
                        Utils.showToast(msg, this, Toast.LENGTH_LONG);
                    }
                }
                controller.setPlaceId(table.getId());
                Order currentOrder = AppController.getInstance().getOrder();
                // A table number of 0 is stored from the scan but not applied to the order.
                if (tavNum > 0)
                    currentOrder.setTavNum(tavNum);
                currentOrder.setTavBis(tavBis ? 1 : 0);
                Intent intent = new Intent(this, CategoriesActivity.class);
                startActivity(intent);
            }

        // Runs after whichever branch was taken above, including the ones that stop with an alert.
        QrData data = AppController.getInstance().getQrData();
        if ((data != null ) && (data.getGroupId() >= 0))
            (new PlaceSyncTask(this, data.getGroupId(), data.getPlaceId())).execute();
    }

    public void actionGoToPlaces(View view) {
        if (navEnabled) {
            disableNavTemporarily();
            Intent intent = new Intent(this, PlacesActivity.class);
            startActivity(intent);
        }
    }

    public void actionStart(View view) {
        startScan();
    }

    @Override
    public void onError(String message) {
        String title = getResources().getString(R.string.error);
        Utils.showAlert(title, message, this);

        QrData data = AppController.getInstance().getQrData();
        if ((data != null ) && (data.getGroupId() >= 0))
            (new PlaceSyncTask(this, data.getGroupId(), data.getPlaceId())).execute();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String qr = intent.getStringExtra("SCAN_RESULT");
                try {
                    disableNavTemporarily();
                    QrData qrData = new QrData(qr);
                    AppController controller = AppController.getInstance();
                    controller.setServerUrl(qrData.getServerUrl());
                    // Read before setQrData, so it tells whether any code had been scanned
                    // earlier.
                    boolean newTable = controller.getQrData() == null;
                    controller.setQrData(qrData);
                    // The fourth argument is true when the code carries no positive table number.
                    controller.loadMenu(this, qrData.getPlaceId(), newTable, qrData.getTableNumber() <= 0, this);
                    if (qrData.getTableNumber() >= 0)
                        tavNum = qrData.getTableNumber();
                    tavBis = qrData.isTableBis();
                } catch (QrParseException e) {
                    String title = getResources().getString(R.string.error);
                    String body = getResources().getString(R.string.err_qr_scan);
                    Utils.showAlert(title, body, this);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        String title = getResources().getString(R.string.warning);
        String message = getResources().getString(R.string.msg_confirm_exit);
        DialogInterface.OnClickListener listener = new ExitClickListener(this);
        // The app exits only through the confirm dialog's positive button.
        Utils.showConfirmDialog(title, message, this, listener);
    }

    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        navEnabled = true;

        // An offline start skips both tasks, and this activity does not retry them later.
        if (!Utils.isNetworkAvailable(this)) {
            String title = getResources().getString(R.string.warning);
            String body = getResources().getString(R.string.err_no_connection);
            Utils.showAlert(title, body, this);
        } else {
            (new InitTask(this)).execute();
            (new VersionCheckTask(this)).execute();
        }

        Item user = AppController.getInstance().getSession();
        // An active session is logged out every time this screen is created.
        if ((user != null) && user.isActive())
            AppController.getInstance().logoutAccount();
        Utils.checkLocationSettings(this, true);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case CAMERA_PERMISSION_CODE: {
                // Re-reads the permission instead of grantResults, so the outcome matches the
                // current grant state.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    String title = getResources().getString(R.string.warning);
                    String body = getResources().getString(R.string.err_no_camera_access);
                    Utils.showAlert(title, body, this);
                } else {
                    disableNavTemporarily();
                    startScan();
                }
                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asked on every resume from API 23 on; whether a prompt appears is left to Utils.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Utils.requestLocationPermission(this);
            Utils.requestStoragePermission(this);
        }
        AppEventsLogger.activateApp(getApplication());
    }

    public void onTapHelp(View view) {
        if (navEnabled) {
            disableNavTemporarily();
            Intent intent = new Intent(this, HelpActivity.class);
            // The path ends in the device language code, e.g. help_android_it for Italian; the URL
            // goes to HelpActivity as INTENT_EXTRA_WEB.
            String helpUrl = String.format("http://%s/A/help_android_%s/index.html",
                    "www.app-host.example", Locale.getDefault().getLanguage());
            intent.putExtra("INTENT_EXTRA_WEB", helpUrl);
            startActivity(intent);
        }
    }

    public void onTapInfo(View view) {
        if (navEnabled) {
            disableNavTemporarily();
            // Opens the info page through ACTION_VIEW, leaving it to whatever app handles the
            // link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    String.format("http://%s/A/index.html", "www.app-host.example")));
            startActivity(intent);
        }
    }

    private class PlaceSyncTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;
        private int groupId;
        private int currentPlaceId;

        PlaceSyncTask(Activity activity, int groupId, int currentPlaceId) {
            this.activity = activity;
            this.groupId = groupId;
            this.currentPlaceId = currentPlaceId;
        }

        /**
         * Copies every other place in the code's group into the local repository.
         */
        protected Void doInBackground(Void... params) {
            Repository repository = DataController.getInstance(activity);
            try {
                repository.open();
                ApiClient api = ApiClient.getInstance();
                List<FieldValue> values = ResponseParser.parseFieldValues(api.getLocaleGroup(groupId));
                for (FieldValue value : values) {
                    try {
                        // Each field value is taken as a place id; a non-numeric value or a failed
                        // load skips that place only.
                        int placeId = Integer.parseInt(value.getField());
                        // The scanned place itself is skipped.
                        if (placeId != currentPlaceId) {
                            repository.savePlace(repository.loadPlace(placeId, null, true));
                        }
                    } catch (Exception ex) {
                        //Do nothing...
                    }
                }
            } catch (Exception ex) {
                Log.e("StartActivity", ex.getMessage(), ex);
            } finally {
                // Closed in finally, so a failed fetch still releases the repository.
                repository.close();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
        }

    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;

        InitTask(Activity activity) {
            this.activity = activity;
        }

        protected Void doInBackground(Void... params) {
            // Runs on the background thread, and nothing waits for it to finish.
            AppController.getInstance().initGeneralTexts(activity);
            return null;
        }

        protected void onPostExecute(Void result) {
        }
    }

    private class VersionCheckTask extends AsyncTask<Void, Void, String> {

        private Activity activity;

        VersionCheckTask(Activity activity) {
            this.activity = activity;
        }

        protected String doInBackground(Void... params) {
            String version = null;
            try {
                AppController controller = AppController.getInstance();
                version = controller.fetchAppVersion();
                // A reply containing "exception" in any letter case counts as no version; a null
                // reply throws here and is logged, which also leaves null.
                if (version.toLowerCase().contains("exception")) {
                    version = null;
                }
            } catch (Exception ex) {
                Log.e("StartActivity", ex.getMessage());
            }
            return version;
        }

        protected void onPostExecute(String serverVersion) {
            if ((serverVersion != null) && (serverVersion.length() > 0)) {
                String deviceVersion = Utils.getAppVersion(activity);
                int serverBuild = 0;
                int deviceBuild = 0;
                try {
                    // The build number is the text after the first "b": "1.4b27" splits into "1.4"
                    // and "27", giving 27. A server version of "1.5b30" then triggers the update
                    // alert, since 27 < 30.
                    deviceBuild = Integer.parseInt(deviceVersion.split("b")[1]);
                    serverBuild = Integer.parseInt(serverVersion.split("b")[1]);
                } catch (Exception ex) {
                    Log.e("StartActivity", ex.getMessage(), ex);
                    // Any parse failure leaves both builds at 0. For example, a device version
                    // without "b" fails before the server version is parsed, so no alert is shown.
                    deviceBuild = 0;
                }

                if (deviceBuild < serverBuild) {
                    String title = activity.getResources().getString(R.string.app_update_title);
                    String body = activity.getResources().getString(R.string.app_update_message);
                    Utils.showAlert(title, body, activity);
                }
            } else {
                Log.e("StartActivity", "CheckAppVersionTask return null or empty");
            }
        }
    }

    private class ExitClickListener implements DialogInterface.OnClickListener {
        private Activity activity;

        ExitClickListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button resets the session and closes the activity; other buttons
            // do nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                AppController.getInstance().resetSession();
                activity.finish();
            }
        }
    }

}
