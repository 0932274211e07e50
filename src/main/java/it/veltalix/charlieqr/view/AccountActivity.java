/*
 * Lets an operator pick a place from a spinner and log in to or out of the account session held by
 * AppController. onCreate fills the spinner from Repository.listPlaces, after a placeholder entry
 * with id -1, and onItemSelected keeps the chosen entry in selectedPlace. actionLoginLogout checks
 * connectivity and the selection, then starts LoginTask when no session exists or LogoutTask when
 * one does. Each task shows a progress dialog the user cannot dismiss and does its work off the
 * main thread. It posts button and label changes through a Handler made on the main thread, then
 * reports the outcome in a toast.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.DataController;
import it.veltalix.charlieqr.data.Repository;
import it.veltalix.charlieqr.menu.Table;
import it.veltalix.charlieqr.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class AccountActivity extends Activity implements AdapterView.OnItemSelectedListener {

    /**
     * Spinner model list. Index 0 is always the id -1 placeholder, so spinner positions map
     * directly to list indices.
     */
    private List<PlaceItem> places;
    /**
     * Entry last reported by onItemSelected. Both tasks read its id, and the login failure message
     * reads its name.
     */
    private PlaceItem selectedPlace;

    private EditText userField;
    private EditText pwdField;

    private Button loginButton;
    private TextView descText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initViews();
    }

    /**
     * Click handler for the single login/logout button. The session state picks the action, so the
     * same button toggles. Login starts only when both fields are non-empty; otherwise the tap
     * does nothing and shows no message.
     */
    public void actionLoginLogout(View view) {
        if (!Utils.isNetworkAvailable(this)) {
            Utils.showAlert(
                    this.getResources().getString(R.string.warning),
                    this.getResources().getString(R.string.err_no_connection),
                    this);
            return;
        }

        // Id -1 marks the placeholder, so both login and logout are refused with an alert until a
        // real place is chosen.
        if (selectedPlace.getId() != -1) {

            if (AppController.getInstance().getSession() == null) {
                if (userField.getText().length() > 0 && pwdField.getText().length() > 0) {
                    // The Handler is created here, on the main thread, so the Runnables posted
                    // from doInBackground run on the UI thread. The null title leaves the dialog
                    // untitled.
                    new LoginTask(
                            new Handler(),
                            this,
                            null,
                            this.getResources().getString(R.string.btn_login)
                    ).execute();
                }
            } else {
                new LogoutTask(
                        new Handler(),
                        this,
                        null,
                        this.getResources().getString(R.string.btn_logout)
                ).execute();
            }
        } else {
            Utils.showAlert(
                    this.getResources().getString(R.string.warning),
                    this.getResources().getString(R.string.msg_login_no_place),
                    this);
        }
    }

    private void initViews() {
        loginButton = findViewById(R.id.account_btn_login_logout);
        descText = findViewById(R.id.account_txt_desc);
        userField = findViewById(R.id.account_edt_user);
        pwdField = findViewById(R.id.account_edt_pwd);

        Spinner spinner = findViewById(R.id.account_spin_place);
        spinner.setOnItemSelectedListener(this);

        // The placeholder is added first, so it is the default selection and its id -1 means no
        // place is chosen.
        places = new ArrayList<PlaceItem>();
        places.add(new PlaceItem(-1, this.getResources().getString(R.string.txt_login_place_none)));

        Repository dataAccess = DataController.getInstance(this);
        List<Table> tables = null;
        try {
            // open and close bracket the query, and close in finally runs even if open or
            // listPlaces throws. On failure, tables stays null, an error alert is shown and the
            // spinner holds only the placeholder.
            dataAccess.open();
            tables = dataAccess.listPlaces();
        } catch (Exception e) {
            Log.e("AccountActivity", e.getMessage(), e);
            String e_msg = this.getResources().getString(R.string.err_data);
            Utils.showAlert(
                    this.getResources().getString(R.string.error),
                    e_msg,
                    this);
        } finally {
            dataAccess.close();
        }

        if (tables != null) {
            for (Table t : tables) {
                places.add(new PlaceItem(t.getId(), t.getName()));
            }
        }

        // ArrayAdapter labels each row with PlaceItem.toString, which returns the place name.
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, places);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        // User configuration
        if (AppController.getInstance().getSession() == null) {
            // The label and button text reflect the session that exists when the screen opens; the
            // tasks update them after a later login or logout.
            loginButton.setText(R.string.btn_login);
        } else {
            descText.setText(this.getResources().getString(R.string.txt_login_with) + AppController.getInstance().getSession().getName());
            loginButton.setText(R.string.btn_logout);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedPlace = places.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Runs AppController.login for the selected place and returns the text to toast. The dialog is
     * built in the constructor and shown in onPreExecute, before the background work starts.
     */
    private class LoginTask extends AsyncTask < Void, Integer, String > {

        private ProgressDialog dialog;
        private Handler handler;
        private Activity activity;

        public LoginTask(Handler handler, Activity activity, String title, String message) {
            this.handler = handler;
            this.activity = activity;
            this.dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
            this.dialog.setIndeterminate(true);
            if (title != null) {
                dialog.setTitle(title);
            }
            this.dialog.setMessage(message);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void...arg0) {
            try {
                String user = userField.getText().toString();
                String pwd = pwdField.getText().toString();
                // The typed password goes through Utils.encryptWithDefaultKey before it reaches
                // login; the user name is passed as typed.
                boolean success = AppController.getInstance().login(
                        activity,
                        selectedPlace.getId(),
                        user,
                        Utils.encryptWithDefaultKey(pwd)
                );
                if (success) {
                    // Posted only on success, because the Runnable reads getSession().getName()
                    // and touches views that must change on the UI thread.
                    handler.post(new Runnable() {
                                     public void run() {
                                         loginButton.setText(R.string.btn_logout);
                                         descText.setText(activity.getResources().getString(R.string.txt_login_with) + AppController.getInstance().getSession().getName());
                                     }
                                 });
                    return activity.getResources().getString(R.string.msg_login_done);
                } else {
                    // The failure text is the err_login string followed directly by the place
                    // name, with no separator added here.
                    return activity.getResources().getString(R.string.err_login) + selectedPlace.getName();
                }
            } catch (Exception e) {
                // Any exception becomes its message, which onPostExecute shows as the toast
                // instead of letting the exception propagate.
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The isShowing guard keeps dismiss from running on a dialog that is no longer shown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            Utils.showToast(result, activity, 7000);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.show();
        }

    }

    /**
     * Same dialog setup as LoginTask; it always calls logoutAccount and always reports the
     * logout-done message.
     */
    private class LogoutTask extends AsyncTask <Void, Integer, String> {

        private ProgressDialog dialog;
        private Handler handler;
        private Activity activity;

        public LogoutTask(Handler handler, Activity activity, String title, String message) {
            this.handler = handler;
            this.activity = activity;
            this.dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
            this.dialog.setIndeterminate(true);
            if (title != null) {
                dialog.setTitle(title);
            }
            this.dialog.setMessage(message);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(Void ... params) {
            AppController.getInstance().logoutAccount();
            // Resets the button to login and clears the description through the main-thread
            // Handler.
            handler.post(new Runnable() {
                public void run() {
                    loginButton.setText(R.string.btn_login);
                    descText.setText("");
                }
            });
            return activity.getResources().getString(R.string.msg_logout_done);
        }

        @Override
        protected void onPostExecute(String result) {
            if(dialog.isShowing()){
                dialog.dismiss();
            }

            Utils.showToast(result, activity, 7000);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.show();
        }
    }

    /**
     * Spinner entry that pairs a place id with its display name; id -1 is the placeholder.
     */
    private class PlaceItem {

        private int id;
        private String name;

        PlaceItem(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the name because ArrayAdapter uses toString as the row label.
         */
        @Override
        public String toString() {
            return name;
        }

    }
}
