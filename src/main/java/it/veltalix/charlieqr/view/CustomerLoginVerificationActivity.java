/*
 * Lets a customer whose account waits for verification submit the code they received, or ask for a
 * new one, for the customer currently held by AppController. Each button starts an AsyncTask that
 * shows a non-cancelable spinner, reads the stored customer's mail from the shared AppController
 * and calls it on a background thread. The task keeps either the returned object or the thrown
 * exception as its result. onPostExecute dismisses the spinner and, going by the result's type,
 * shows an alert or, once access is granted, finishes with RESULT_OK. bindViews must run in
 * onCreate before either button handler reads codeField.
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
import it.veltalix.charlieqr.data.AccountNotFoundException;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.CustomerSession;
import it.veltalix.charlieqr.data.LoginException;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.util.Utils;

import java.io.IOException;

/*
CLASS FUNCTION: check email for user account
 */
public class CustomerLoginVerificationActivity extends Activity {
    /**
     * Shared AppController singleton, set in onCreate; both tasks read the current customer from
     * it.
     */
    private AppController dataManager;

    private EditText codeField;

    private void bindViews() {

        codeField=findViewById(R.id.edt_cusnlv_code);
    }

    /**
     * Ends the screen with RESULT_OK and an empty Intent. CustomerNewLoginActivity starts this
     * screen with request code 24, treats that result as success and then finishes in turn.
     */
    private void finishWithResult() {

        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Click handler for the verify button. An empty code field only raises the missing-data alert.
     * Any non-empty text, even whitespace, starts VerifyLoginTask, which trims it before sending.
     */
    public void actionCustomerVerifyLogin(View view) {

        if (codeField.getText().length()==0) {

            Utils.showAlert(getResources().getString(R.string.txt_cusnlv_title), getResources().getString(R.string.msg_cusl_access_missing), this);
        }
        else {

            VerifyLoginTask verifyLogin=new VerifyLoginTask(this);
            verifyLogin.execute();
        }
    }

    /**
     * Click handler for the resend button; it needs no input because the mail comes from the
     * stored customer.
     */
    public void actionCustomerVerifySendNew(View view) {

        SendNewCodeTask sendNewCode=new SendNewCodeTask(this);
        sendNewCode.execute();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_newlogin_confirm);

        dataManager=AppController.getInstance();

        // Must follow setContentView, otherwise findViewById cannot find edt_cusnlv_code and
        // codeField stays null.
        bindViews();
    }

    /**
     * Asks for a new code. The result type is Object so one value can carry either the backend's
     * reply or the caught exception, which onPostExecute sorts by type.
     */
    private class SendNewCodeTask extends AsyncTask<Void, Void, Object> {

        private Activity activity;
        private ProgressDialog progressDialog;

        SendNewCodeTask(Activity activity)
        {
            this.activity=activity;

            // Built in the constructor on the calling UI thread and shown in onPreExecute;
            // setCancelable(false) keeps the user from dismissing it while the request runs.
            progressDialog=new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(getResources().getString(R.string.txt_cusnlv_title));
            progressDialog.setMessage(getResources().getString(R.string.msg_task_new_code));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Object doInBackground(Void... params) {

            // Stays null when there is no stored customer, and onPostExecute reports that with the
            // err_cusl_expired alert.
            Object result = null;

            try {

                Customer customer = dataManager.getCustomer();

                if (customer != null) {

                    result=dataManager.requestNewCode(customer.getMail());

                }

            } catch (Exception e) {

                // Any exception becomes the result instead of ending the worker thread.
                // IOException and AccountNotFoundException get their own alerts, and any other
                // exception falls to the server-error alert.
                result = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Object result) {

            if (progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

            // Posting to the main looper queues the alert to run after onPostExecute returns,
            // following the spinner's dismissal.
            Handler uiHandler=new Handler(activity.getMainLooper());

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    String errMessage = "";
                    if (result == null) {

                        errMessage = activity.getResources().getString(R.string.err_cusl_expired);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    } else if (result instanceof IOException) {

                        errMessage = activity.getResources().getString(R.string.err_cusl_data_error);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    } else if (result instanceof AccountNotFoundException) {

                        errMessage = activity.getResources().getString(R.string.err_cusl_not_found);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    } else if (result instanceof Customer) {

                        // Only a customer still in VERIFICATION_NEEDED status confirms the send; a
                        // Customer in any other status shows nothing.
                        if (((Customer) result).getLoginStatus() == CustomerSession.AccessStatus.VERIFICATION_NEEDED.getValue()) {

                            errMessage=activity.getResources().getString(R.string.msg_cusnlv_sent_code);
                            Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                        }
                    } else {

                        errMessage = activity.getResources().getString(R.string.err_cusl_server_error);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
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


    /**
     * Submits the typed code for the stored customer's mail. It uses the same result convention as
     * SendNewCodeTask and adds LoginException for a rejected code.
     */
    private class VerifyLoginTask extends AsyncTask<Void, Void, Object> {

        private Activity activity;
        private ProgressDialog progressDialog;

        VerifyLoginTask(Activity activity)
        {
            this.activity=activity;

            // Same spinner setup as SendNewCodeTask, with the verify-account message.
            progressDialog=new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
            progressDialog.setIndeterminate(true);
            progressDialog.setTitle(getResources().getString(R.string.txt_cusnlv_title));
            progressDialog.setMessage(getResources().getString(R.string.msg_task_verify_account));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Object doInBackground(Void... params) {

            Object result=null;

            try {

                Customer customer=dataManager.getCustomer();

                if (customer!=null) {

                    // The code is trimmed, so " 1234 " is sent as "1234".
                    result=dataManager.verifyCustomerCode(customer.getMail(), codeField.getText().toString().trim());
                }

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
                    // Null means there was no stored customer, so the err_cusl_expired alert is
                    // shown rather than the wrong-code alert.
                    if (result==null) {

                        errMessage=activity.getResources().getString(R.string.err_cusl_expired);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    }
                    else
                    if (result instanceof IOException) {

                        errMessage=activity.getResources().getString(R.string.err_cusl_data_error);
Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    }
                    else
                    if (result instanceof LoginException) {

                        errMessage=activity.getResources().getString(R.string.err_cusnlv_wrong_code);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    }
                    else
                    if (result instanceof AccountNotFoundException) {

                        errMessage=activity.getResources().getString(R.string.err_cusl_not_found);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
                    }
                    else
                    if (result instanceof Customer) {

                        // Only ACCESS_GRANTED closes the screen with RESULT_OK. A Customer in
                        // another status leaves the user here with no alert, free to retry.
                        if (((Customer)result).getLoginStatus()==CustomerSession.AccessStatus.ACCESS_GRANTED.getValue()) {

                            finishWithResult();
                        }
                    }
                    else {

                        errMessage=activity.getResources().getString(R.string.err_cusl_server_error);
                        Utils.showAlert(activity.getResources().getString(R.string.txt_cusnlv_title), errMessage, activity);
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
