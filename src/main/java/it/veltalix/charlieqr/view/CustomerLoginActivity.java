/*
 * Customer login screen. It prefills email and password from stored user data, validates the
 * fields, and runs LoginTask, which calls AppController.loginCustomer off the main thread. A
 * customer whose login status equals ACCESS_GRANTED gets credentials saved, and the screen then
 * finishes with RESULT_OK. Any other returned customer is sent to
 * CustomerLoginVerificationActivity. Exceptions come back as values and are mapped to alert
 * messages. If the registration screen (request 21) or the verification screen (request 24)
 * returns RESULT_OK, this screen also finishes with RESULT_OK, so its caller sees one success
 * result.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AccountNotFoundException;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.data.CustomerSession;
import it.veltalix.charlieqr.data.LoginException;
import it.veltalix.charlieqr.model.pojo.Customer;
import it.veltalix.charlieqr.util.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CustomerLoginActivity extends Activity {

    private AppController service;
    /**
     * Re-read from the launching intent on every onResume.
     */
    private boolean autoLogin;

    private CheckBox savePwdCheckBox;
    private ImageView errorTextIcon;
    private TextView errorText;
    private EditText emailField;
    private EditText pwdField;
    private ImageView emailErrorIcon;
    private ImageView pwdErrorIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_login);
        service = AppController.getInstance();
        autoLogin = false;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-login needs both fields filled, so it fires only when initViews restored both an
        // email and a password.
        autoLogin = this.getIntent().getBooleanExtra("INTENT_CUSTOMER_LOGIN_AUTOLOGIN", false);
        if (autoLogin && emailField.getText().length() > 0 && pwdField.getText().length() > 0 ) {
            getIntent().removeExtra("INTENT_CUSTOMER_LOGIN_AUTOLOGIN"); // once: not again on return from a child
            new LoginTask(this).execute();
        }
    }

    private void initViews() {
        errorText = findViewById(R.id.txt_cusl_err_desc);
        errorTextIcon = findViewById(R.id.img_cusl_err_desc);
        emailErrorIcon = findViewById(R.id.img_cusl_err_email);
        pwdErrorIcon = findViewById(R.id.img_cusl_err_pwd);
        emailField = findViewById(R.id.edt_cusl_mail);
        pwdField = findViewById(R.id.edt_cusl_pwd);
        TextView privacyText = findViewById(R.id.txt_cusl_privacy);
        savePwdCheckBox = findViewById(R.id.chk_cusl_save_pwd);

        errorText.setVisibility(View.INVISIBLE);
        errorTextIcon.setVisibility(View.INVISIBLE);
        emailErrorIcon.setVisibility(View.INVISIBLE);
        pwdErrorIcon.setVisibility(View.INVISIBLE);

        // The email is read from "account_user", falling back to "tamail". The password is stored
        // ciphered under "account_pwd" and decrypted with the default key before it fills the
        // field.
        if (service.hasUserData(this)) {
            Map<String, String> map = service.readUserData(this);
            if (map != null) {
                String user = map.get("account_user");
                if (user == null) {
                    user = map.get("tamail");
                }
                if (user != null) {
                    emailField.setText(user);
                }
                // If "account_pwd" is missing, the password field stays empty, which also blocks
                // auto-login.
                String pwdCipher = map.get("account_pwd");
                if (pwdCipher != null) {
                    String pwd = Utils.decryptWithDefaultKey(pwdCipher);
                    pwdField.setText(pwd);
                }
            }
        }
    }

    /**
     * Called only after ACCESS_GRANTED. It merges into the existing map, so other stored keys are
     * kept. The email is written under both "account_user" and "tamail". The password is stored
     * encrypted only when the checkbox is ticked; otherwise it is removed, so a previously saved
     * one does not survive.
     */
    private void saveCredentials() {
        Map<String, String> map = service.readUserData(this);
        if (map == null) {
            map = new HashMap<>();
        }
        map.put("account_user", emailField.getText().toString().trim());
        map.put("tamail", emailField.getText().toString().trim());
        if (savePwdCheckBox.isChecked()) {
            map.put(
                    "account_pwd",
                    Utils.encryptWithDefaultKey(pwdField.getText().toString().trim()));
        } else {
            map.remove("account_pwd");
        }
        service.saveUserData(this, map);
        // Reports success to the caller and closes the screen; nothing else in this screen runs
        // after a granted login.
        setResult(Activity.RESULT_OK, new Intent());
        finish();

    }

    private void openVerification() {
        Intent intent = new Intent(this, CustomerLoginVerificationActivity.class);
        // Request code 24 matches the check in onActivityResult.
        startActivityForResult(intent, 24);
    }

    public void actionCustomerForgotPassword(View view) {
        Intent intent = new Intent(this, CustomerForgotPasswordActivity.class);
        startActivity(intent);
    }

    public void actionCustomerLogin(View view) {
        String pwd = pwdField.getText().toString().trim();
        // The email is checked untrimmed and the password trimmed, so a password of only spaces
        // counts as missing. The icons then mark each empty field, and the shared message appears.
        if (emailField.getText().length() == 0 || pwd.length() == 0) {
            if (emailField.getText().length() == 0) {
                emailErrorIcon.setVisibility(View.VISIBLE);
            }
            if (pwdField.getText().length() == 0) {
                pwdErrorIcon.setVisibility(View.VISIBLE);
            }
            errorTextIcon.setVisibility(View.VISIBLE);
            errorText.setText(
                    CustomerLoginActivity.this.getResources().getString(R.string.msg_cusl_access_missing)
            );
            errorText.setVisibility(View.VISIBLE);
        } else {
            // Clears markers from an earlier failed attempt before starting a new login.
            errorText.setVisibility(View.INVISIBLE);
            errorTextIcon.setVisibility(View.INVISIBLE);
            emailErrorIcon.setVisibility(View.INVISIBLE);
            pwdErrorIcon.setVisibility(View.INVISIBLE);
            new LoginTask(this).execute();
        }
    }

    public void actionCustomerNewLogin(View view) {
        Intent intent = new Intent(this, CustomerNewLoginActivity.class);
        // Request code 21 matches the check in onActivityResult.
        startActivityForResult(intent, 21);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the registration and verification screens are handled; results from any other
        // request are ignored.
        if (requestCode != 21 &&
                requestCode != 24) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Passes the child's success on to this screen's caller and closes the screen.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    private class LoginTask extends AsyncTask <Void, Void, Object> {

        private ProgressDialog dialog;
        private Activity activity;

        public LoginTask(Activity activity) {
            this.activity = activity;
            this.dialog = new ProgressDialog(activity, AlertDialog.THEME_HOLO_DARK);
            this.dialog.setIndeterminate(true);
            this.dialog.setTitle(CustomerLoginActivity.this.getResources().getString(R.string.txt_cusl_title));
            this.dialog.setMessage(CustomerLoginActivity.this.getResources().getString(R.string.msg_task_login));
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }

        @Override
        protected Object doInBackground(Void ... params) {
            try {
                // Both fields are sent trimmed; the password goes as typed, with no encryption at
                // this step.
                Customer result = service.loginCustomer(
                        emailField.getText().toString().trim(),
                        pwdField.getText().toString().trim()
                );
                return result;
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }

            Handler h = new Handler(this.activity.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    String msg = "";
                    String title = activity.getResources().getString(R.string.txt_cusl_title);
                    if (result instanceof Customer) {
                        Customer customer = (Customer) result;
                        // The status is compared with the enum's getValue. Any other value, not
                        // just one specific "unverified" code, leads to verification.
                        if (customer.getLoginStatus() == CustomerSession.AccessStatus.ACCESS_GRANTED.getValue()) {
                            saveCredentials();
                            return; // User SUCCESFULLY logged in
                        } else {
                            openVerification();
                            return; // User logged in. ACCOUNT NOT VERIFIED
                        }
                    } else if (result instanceof IOException) {
                        // An IOException is reported as a data error.
                        msg = activity.getResources().getString(R.string.err_cusl_data_error);
                        title = activity.getResources().getString(R.string.txt_cusl_title);
                    } else if (result instanceof LoginException) {
                        // A LoginException means the credentials were refused and gets the
                        // access-denied message.
                        title = activity.getResources().getString(R.string.txt_cusl_title);
                        msg = activity.getResources().getString(R.string.err_cusl_access_denied);
                    } else if (result instanceof AccountNotFoundException) {
                        // AccountNotFoundException gets the not-found message.
                        msg = activity.getResources().getString(R.string.err_cusl_not_found);
                        title = activity.getResources().getString(R.string.txt_cusl_title);
                    } else {
                        // Any other result, including other exceptions or null, gets the
                        // server-error message with the default title.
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
