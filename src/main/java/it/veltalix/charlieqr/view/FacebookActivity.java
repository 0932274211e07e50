/*
 * Shows the user's Facebook login state and lets them log in through the SDK's login button,
 * keeping the name and e-mail they share in the app's stored user data. onCreate sets the status
 * text from the current access token, registers the login callback on the shared callback manager
 * and starts an access token tracker. A successful login clears the stored data, then an
 * asynchronous Graph request for id, name and email writes them back and updates the status text.
 * Leaving by back or close always returns RESULT_OK with the launching intent.
 */
package it.veltalix.charlieqr.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import it.veltalix.charlieqr.R;
import it.veltalix.charlieqr.data.AppController;
import it.veltalix.charlieqr.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * The Facebook Login activity.
 *
 */
public class FacebookActivity extends Activity {
	/**
	 * Created in onCreate; the login button's callback and onActivityResult must use this same
	 * instance for login results to arrive.
	 */
	private CallbackManager callbackManager;
	/**
	 * Built in onCreate and stopped in onDestroy, so it gets no token changes after the activity
	 * is gone.
	 */
	private AccessTokenTracker accessTokenTracker;


	/**
	 * Goes through onBackPressed, so closing also sets RESULT_OK.
	 */
	public void actionClose(View v) {
		onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without this forwarding the login button's onSuccess, onCancel and onError would never
		// run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The result is RESULT_OK whatever the login outcome, and it carries back the intent this
		// activity was started with.
		setResult(Activity.RESULT_OK,getIntent());
		super.onBackPressed();
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState){  
		super.onCreate(savedInstanceState);
	    callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_facebook);
       // getFindViewById partirà dall'attuale layout
        final TextView statusText = findViewById(R.id.login_lbl_status);
        
		// Three states: no token means not logged in, a valid token means logged in, and an
		// expired token gets its own message.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken == null) {
			statusText.setText(getResources().getString(R.string.login_txt_status_null));
		} else if (!accessToken.isExpired()) {
			Map<String, String> user = AppController.getInstance().readUserData(this);
			String txt = getResources().getString(R.string.login_txt_status_fb_loggedin);
			// The name is appended only if an earlier successful login stored it under "fbname".
			if(user.containsKey("fbname"))
				txt = txt + String.format("\n (%s)", user.get("fbname"));
			statusText.setText(txt);
		} else {
			statusText.setText(getResources().getString(R.string.login_txt_status_fb_expired));
		}

        // Find the Facebook login button in the layout
		LoginButton loginButton = findViewById(R.id.login_button);
		// Set the permissions to get from logging in
		loginButton.setPermissions(Arrays.asList("public_profile", "email"));
		// Set the callback to handle the user okay and cancel actions
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			/**
			 * Clears the stored user data and requests the user's id, name and e-mail.
			 *
			 * @param loginResult The login result.
			 */
			@Override
			public void onSuccess(final LoginResult loginResult) {
				// Stored data is cleared as soon as login succeeds, before the Graph reply; if the
				// reply then has no email, nothing is saved back.
				AppController.getInstance().deleteUserData(FacebookActivity.this);
				Bundle params = new Bundle();
				
				params.putString("fields", "id, name, email");

				// Queries the logged-in user's own node with GET; it is sent at executeAsync below
				// and onCompleted receives the reply.
				GraphRequest request = new GraphRequest(
				    loginResult.getAccessToken(),
				    loginResult.getAccessToken().getUserId(),
				    params,
				    HttpMethod.GET,
				    new GraphRequest.Callback() {
				        public void onCompleted(GraphResponse response) {
				
				        	String facebookMail = null, facebookName = null,userFBId=null;
							// The reads run in order id, email, name, and the first missing field
							// ends them. A missing email therefore also leaves the name null. A failed
							// request carries no JSON object, so nothing is read.
							try {
								if (response.getJSONObject() != null) {
									userFBId = response.getJSONObject().getString("id");
									facebookMail = response.getJSONObject().getString("email");
									facebookName = response.getJSONObject().getString("name");
								}
							} catch (JSONException e) {
	
							}
							// A null email covers a failed request, a missing email field and a
							// parse error alike; the status text is then left unchanged.
							if(facebookMail == null) {
								Utils.showToast(getResources().getString(R.string.facebook_login_mail_disabled), FacebookActivity.this,5000);
							} else {
						    	String txt = getResources().getString(R.string.login_txt_status_fb_loggedin);
						    	if(facebookName != null) txt+="\n("+facebookName+")";
						    	statusText.setText(txt);
								Map<String, String> mapping = AppController.getInstance().readUserData(FacebookActivity.this);
								// After the delete above, readUserData may give null, so a fresh
								// map takes its place.
								if(mapping == null) {
										mapping = new HashMap<String,String>();
								}
								// The same address is stored under both "mail" and "fbmail".
								mapping.put("mail", facebookMail);
								mapping.put("fbmail", facebookMail);
								if(userFBId != null) mapping.put("fbid", userFBId);
								if(facebookName != null) mapping.put("fbname", facebookName);
								AppController.getInstance().saveUserData(FacebookActivity.this, mapping);
							}
				        }
				    });
				request.executeAsync();
			}

			/**
			 * Logs the cancelled login.
			 */
			@Override
			public void onCancel() {
				// A cancelled login is only logged; the status text stays as it was.
				Log.e("FacebookActivity", getResources().getString(R.string.facebook_login_cancel));
			}

			/**
			 * Logs and shows the login error.
			 *
			 * @param exception The login error.
			 */
			@Override
			public void onError(FacebookException exception) {
				// The SDK's exception message is appended to the localized error text and shown in
				// an alert.
				String text = getResources().getString(R.string.facebook_login_error) + ":\n" + exception.getMessage();
				Log.e("FacebookActivity", text, exception);
				Utils.showAlert(getResources().getString(R.string.error), text, FacebookActivity.this);
			}
		});
		accessTokenTracker = new AccessTokenTracker() {

			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken, AccessToken currentAccessToken) {

				// Only a logout, where the token becomes null, changes the text here; a new login
				// updates it in onSuccess.
				if (currentAccessToken == null) {
					statusText.setText(getResources().getString(R.string.login_txt_status_null));
				}
			}	
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		accessTokenTracker.stopTracking();
	}
}
