/*
 * Asks for a customer email and runs ResetPasswordTask, which calls AppController.customerExists
 * on a background thread and reports the outcome in an alert. The task returns either the call's
 * result or the exception it threw as a plain Object, and onPostExecute picks the message from
 * that object's runtime type. An empty field is rejected with an alert before any task starts.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AccountNotFoundException;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.util.Utils;

import java.io.IOException;

public class CustomerForgotPasswordActivity extends Activity {

    /**
     * The AppController singleton, set in onCreate before any button action can run.
     */
    private AppController service;
    private EditText emailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_forgot_pwd);
        service = AppController.getInstance();
        initViews();
    }

    private void initViews() {
        emailField = findViewById(R.id.edt_cusfp_mail);
    }

    public void actionCustomerSendPassword(View view) {
        if (emailField.getText().length() == 0) {
            Utils.showAlert(
                    this.getResources().getString(R.string.txt_cusfp_title),
                    this.getResources().getString(R.string.msg_cusl_access_missing),
                    this);
        } else {
            // Each accepted tap starts a new task. Its dialog cannot be cancelled by the user
            // until the task finishes.
            new ResetPasswordTask(this).execute();
        }
    }

    private class ResetPasswordTask extends AsyncTask <Void, Void, Object> {

        private ProgressDialog dialog;
        private Activity activity;

        ResetPasswordTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
            this.dialog.setIndeterminate(true);
            this.dialog.setTitle(CustomerForgotPasswordActivity.this.getResources().getString(R.string.txt_cusfp_title));
            this.dialog.setMessage(CustomerForgotPasswordActivity.this.getResources().getString(R.string.msg_task_send_pwd));
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Object doInBackground(Void ... params) {
            try {
                // The email is trimmed, so surrounding spaces are not sent. The length check above
                // uses the untrimmed text.
                Object result = service.customerExists(
                        emailField.getText().toString().trim()
                );
                return result;
            } catch (Exception e) {
                // The exception is returned rather than thrown, so onPostExecute can choose the
                // message from its type.
                return e;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // The alert is posted to the main looper, so it is built on the UI thread in a later
            // message, after the dialog has been dismissed.
            Handler h = new Handler(this.activity.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    String msg = "";
                    String title = activity.getResources().getString(R.string.txt_cusfp_title);
                    // Boolean true gives msg_cusfp_request_ok and false gives err_cusfp_request;
                    // the title is the same in both cases.
                    if (result instanceof Boolean) {
                        if ((Boolean) result) {
                            msg = activity.getResources().getString(R.string.msg_cusfp_request_ok);
                            title = activity.getResources().getString(R.string.txt_cusfp_title);
                        } else {
                            msg = activity.getResources().getString(R.string.err_cusfp_request);
                            title = activity.getResources().getString(R.string.txt_cusfp_title);
                        }
                    } else if (result instanceof IOException) {
                        // An IOException from customerExists is reported as a data error.
                        msg = activity.getResources().getString(R.string.err_cusl_data_error);
                        title = activity.getResources().getString(R.string.txt_cusfp_title);
                    } else if (result instanceof AccountNotFoundException) {
                        // AccountNotFoundException gets the not-found message.
                        msg = activity.getResources().getString(R.string.err_cusl_not_found);
                        title = activity.getResources().getString(R.string.txt_cusfp_title);
                    } else {
                        // Any other object, including other exception types and a null result,
                        // gets the server-error message with the default title.
                        msg = activity.getResources().getString(R.string.err_cusl_server_error);
                    }
                    Utils.showAlert(title, msg, activity);
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.dialog.show();
        }
    }
}
