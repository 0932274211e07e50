/*
 * Collects sign-up data for a new customer account, validates it locally and registers it through
 * AppController on a background thread. When the new account needs a code, it hands off to
 * CustomerLoginVerificationActivity. actionAddAccount checks that the required fields are filled
 * and that mail and password each match their confirmation before starting AddAccountTask. The
 * task returns either the backend's reply or the exception it caught, and its onPostExecute picks
 * an alert or the verification step by the result's type. A RESULT_OK from the verification
 * screen, under request code 24, is passed back up to this screen's caller.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AccountPresentException;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.CustomerSession;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.util.Utils;

import java.io.IOException;

/*
CLASS FUNCTION: add new account
 */
public class CustomerNewLoginActivity extends Activity {

    /**
     * Shared AppController singleton, fetched in onCreate and used by AddAccountTask.
     */
    private AppController dataManager;

    private EditText mailField;
    private EditText confirmMailField;
    /**
     * The only input actionAddAccount does not require; an empty value is sent as an empty string.
     */
    private EditText mobileField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText nameField;
    private EditText surnameField;

    private void bindViews() {

        mailField=findViewById(R.id.edt_cusnl_mail);
        confirmMailField=findViewById(R.id.edt_cusnl_confirm_mail);
        mobileField=findViewById(R.id.edt_cusnl_mobile);
        passwordField=findViewById(R.id.edt_cusnl_pwd);
        confirmPasswordField=findViewById(R.id.edt_cusnl_confirm_pwd);
        nameField=findViewById(R.id.edt_cusnl_name);
        surnameField=findViewById(R.id.edt_cusnl_surname);
    }

    /**
     * Request code 24 must match the check in onActivityResult, or a successful verification would
     * not close this screen.
     */
    private void startVerification() {

        Intent loginVerificationIntent = new Intent(this, CustomerLoginVerificationActivity.class);
        startActivityForResult(loginVerificationIntent, 24);
    }

    public void actionAddAccount(View view) {

        String title;
        String message;

        // Six fields must be non-empty and mobile is not checked. Lengths are raw, so a field
        // holding only spaces passes here and is trimmed to empty later in AddAccountTask.
        if (mailField.getText().length()==0 || passwordField.getText().length()==0 || confirmMailField.getText().length()==0 || confirmPasswordField.getText().length()==0 || nameField.getText().length()==0 || surnameField.getText().length()==0) {

            title=getResources().getString(R.string.txt_cusnl_title);
            message=getResources().getString(R.string.msg_cusl_access_missing);
            Utils.showAlert(title, message, this);
        }
        else
        if (!mailField.getText().toString().equals(confirmMailField.getText().toString())) {

            // Mail and its confirmation are compared untrimmed and case-sensitively, so "abc" and
            // "ABC" count as a mismatch.
            title=getResources().getString(R.string.txt_cusnl_title);
            message=getResources().getString(R.string.err_cusnl_mail_mismatch);
            Utils.showAlert(title, message, this);
        }
        else
        if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {

            // Passwords are compared before trimming but sent trimmed, so "pw " typed twice
            // matches here and "pw" is what gets registered.
            title=getResources().getString(R.string.txt_cusnl_title);
            message=getResources().getString(R.string.err_cusnl_pwd_mismatch);

            Utils.showAlert(title, message, this);
        }
        else {

            AddAccountTask task=new AddAccountTask(this);
            task.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, such as RESULT_CANCELED when the user backs out of verification,
        // leaves this screen open.
        if (requestCode==24 && resultCode == RESULT_OK) {

            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_newlogin);

        dataManager=AppController.getInstance();

        bindViews();
    }

    /**
     * Registers the account. The Object result type lets one value hold either the backend's reply
     * or a caught exception.
     */
    private class AddAccountTask extends AsyncTask<Void, Void, Object> {

        private Activity activity;
        private ProgressDialog progressDialog;

        AddAccountTask(Activity activity)
        {
            this.activity=activity;

            progressDialog=new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(getResources().getString(R.string.txt_cusnl_title));
            progressDialog.setMessage(getResources().getString(R.string.msg_task_add_account));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Object doInBackground(Void... params) {

            Object result=null;

            try {

                // Defaults to empty, so a failure reading the mobile field still lets registration
                // go ahead.
                String mobile="";
                try {
                    mobile=mobileField.getText().toString().trim();
                }
                catch (Exception e) {
                    //do nothing
                }

                // Every text field is trimmed before registration.
                result=dataManager.registerCustomer(mailField.getText().toString().trim(), mobile, passwordField.getText().toString().trim(), nameField.getText().toString().trim(), surnameField.getText().toString().trim());
            }
            catch (Exception e) {

                result=e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Object result) {

            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

            Handler uiHandler=new Handler(activity.getMainLooper());

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    String errMessage;

                    // Unlike the verification tasks there is no null branch, so a null reply falls
                    // to the final server-error alert. Alerts here use the txt_cusl_title title,
                    // not this screen's txt_cusnl_title.
                    if (result instanceof IOException) {

                        errMessage=activity.getResources().getString(R.string.err_cusl_data_error);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusl_title), errMessage, activity);
                    }
                    else
                    if (result instanceof AccountPresentException) {

                        errMessage=activity.getResources().getString(R.string.err_cusl_found);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusl_title), errMessage, activity);
                    }
                    else
                    if (result instanceof Customer) {

                        // Only VERIFICATION_NEEDED moves on to the code screen; a Customer in any
                        // other status shows nothing and the user stays here.
                        if (((Customer)result).getLoginStatus()== CustomerSession.AccessStatus.VERIFICATION_NEEDED.getValue()) {

                            startVerification();
                        }
                    }
                    else {

                        errMessage=activity.getResources().getString(R.string.err_cusl_server_error);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusl_title), errMessage, activity);
                    }
                }

            });
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progressDialog.show();
        }

    }

}
