/*
 * Runs the login screen: on creation it shows a blocking progress dialog, posts an update check,
 * and wires the sign-in form. The update reply is Base64-decoded into JSON and replaces config. It
 * then either forces an update through a dialog or shows a notification once. Sign-in sends a GET
 * built from config's main URL, the trimmed username and config's password. The reply's user_info
 * becomes the shared Account, and only an authenticated, active account saves the username and
 * opens MainActivity. Both requests share progressDialog, and every response and error listener
 * dismisses it.
 */
package com.landetra.atlas;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	AppPreferences config;
	private TextInputLayout usernameLayout;
	private EditText usernameField;
	private Button signInButton;
	private SharedPreferences prefs;
	private String username, password;
	private StringRequest loginRequest;
	private ProgressDialog progressDialog;

	/**
	 * Called from onCreate and onConfigurationChanged, always after prefs and config are set,
	 * because the restore branch and the click listener read them.
	 */
	private void setupViews(Bundle savedInstanceState) {

		usernameLayout = (TextInputLayout) findViewById(R.id.textinputlayout_username);
		usernameField = (EditText) findViewById(R.id.edittext_username);
		signInButton = (Button) findViewById(R.id.button_signin);

		if (savedInstanceState == null) {
			// these are set only during initial creation of the activity, not on configuration change.
			String lastUsername = prefs.getString("lastUsername", "");
			usernameField.setText(lastUsername);
			// With a remembered username the keyboard stays hidden and the button takes focus, so
			// a returning user can sign in with one tap.
			if (!lastUsername.isEmpty()) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				signInButton.requestFocus();     // Set the Button as the focus
			}
		} else {
			// Restores text typed before the layout was reinflated, instead of reloading
			// lastUsername.
			usernameField.setText(savedInstanceState.getString("username"));
		}

		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String baseUrl = config.getMainUrl();
				// Ensures one trailing slash before the endpoint is appended, e.g. "host/api"
				// becomes "host/api/".
				if (!baseUrl.endsWith("/")) {
					baseUrl = baseUrl + "/";
				}

				username = usernameField.getText().toString().trim();
				// The password comes from config, not from the form.
				password = config.getLoginPassword();

				if (username.isEmpty()) {
					usernameLayout.setErrorEnabled(true);
					usernameLayout.setError("Please Enter Username");
					usernameLayout.setHapticFeedbackEnabled(true);
					usernameLayout.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
				} else {
					usernameLayout.setErrorEnabled(false);
				}

				if (!usernameLayout.isErrorEnabled()) {
					username = usernameField.getText().toString().trim();

					// Both values are URL-encoded so spaces or '&' in them cannot break the query
					// string.
					String url = baseUrl + "panel_api.php?mode=live&username=" + URLEncoder.encode(username) + "&password=" + URLEncoder.encode(password);


					//Login Request (GET)
					loginRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// Dismissed before parsing so that every outcome below, including a
							// JSON failure, clears the dialog.
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							try {
								JSONObject json = new JSONObject(response);
								JSONObject userInfoJson = json.getJSONObject("user_info");
								// The shared account is replaced on every parsed reply, including
								// an unauthenticated one.
								AtlasApplication.account = new Account(userInfoJson);
								int isAuthenticated = AtlasApplication.account.getAuth();
								// An auth value other than 0 or 1 gives the user no message at
								// all.
								if (isAuthenticated == 0) {
									Toast.makeText(LoginActivity.this, R.string.invalid_user_pass, Toast.LENGTH_LONG).show();
								} else if (isAuthenticated == 1) {
									// The raw reply is cached once authentication succeeds, before
									// the status check, so banned or disabled accounts also
									// overwrite dataCache.
									prefs.edit().putString("dataCache", response).apply();
									String status = AtlasApplication.account.getStatus();
									// Status is compared case-insensitively, and any value other
									// than active, banned or disabled is reported as expired.
									if (status.toLowerCase().equals("active")) {
										// finish() removes the login screen from the back stack
										// after moving to MainActivity.
										prefs.edit().putString("lastUsername", username).apply();
										startActivity(new Intent(LoginActivity.this, MainActivity.class));
										finish();
									} else if (status.toLowerCase().equals("banned")) {
										Toast.makeText(LoginActivity.this, "This account has been banned", Toast.LENGTH_LONG).show();
									} else if (status.toLowerCase().equals("disabled")) {
										Toast.makeText(LoginActivity.this, "This account has been disabled", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(LoginActivity.this, "This account has expired", Toast.LENGTH_LONG).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(LoginActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (progressDialog != null && progressDialog.isShowing())
								progressDialog.dismiss();
							Toast.makeText(LoginActivity.this, "Could not fetch data. Please check you internet connection and try again", Toast.LENGTH_LONG).show();
						}
					});

					// The queue is created on first use and kept on the application class, so
					// later clicks reuse it.
					if (AtlasApplication.requestQueue == null) {
						AtlasApplication.requestQueue = Volley.newRequestQueue(getApplicationContext());
					}
					// Shown before enqueuing; since it cannot be cancelled, it blocks further taps
					// until a listener dismisses it.
					progressDialog.show();
					AtlasApplication.requestQueue.add(loginRequest);
				}

			}
		});
	}

	/**
	 * Reinflates the layout and passes the current text in a hand-built bundle, so setupViews
	 * takes its restore branch and rebinds the new button.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Bundle state = new Bundle();
		state.putString("username", usernameField.getText().toString());
		setContentView(R.layout.activity_login);
		setupViews(state);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Starts from locally stored settings; a successful update reply replaces this instance.
		config = new AppPreferences(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please Wait");
		// Not cancellable, so the user waits for the update check to finish.
		progressDialog.setCancelable(false);

		//Check for Update (POST)
		StringRequest updateRequest = new StringRequest(Request.Method.POST, getString(R.string.update_check_path), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					Log.i("mytag", "response: " + response);
					StringBuilder strbResponse = new StringBuilder(response);
					// The third character of the reply is removed before Base64 decoding; the
					// decoded text must be JSON whose DATA array holds the settings object first.
					strbResponse.deleteCharAt(2);
					byte[] data = Base64.decode(strbResponse.toString(), Base64.DEFAULT);

					String text = new String(data);
					JSONObject jsonObjectResponse = new JSONObject(text);
					JSONArray jsonArrayData = jsonObjectResponse.getJSONArray("DATA");
					final JSONObject updateObject = jsonArrayData.getJSONObject(0);
					// Sign-in clicks after this point read their URL and password from this new
					// instance.
					config = new AppPreferences(updateObject, LoginActivity.this);
					try {
						// A version above 1 forces the update dialog; a non-numeric version falls
						// to the catch below and shows "error".
						int code = Integer.parseInt(config.getVersion());
						if (code > 1) {
							try {
								String msg = config.getMessage();
								final String updateUrl = config.getUpdateUrl();
								String buttonName = config.getButtonName();
								// Not cancellable, and its only button opens the update URL and
								// closes this screen, so login stays blocked.
								new AlertDialog.Builder(LoginActivity.this)
										.setTitle("Important!")
										.setMessage(msg)
										.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													// Parsed only as a check: a malformed URL throws
													// here, and the browser is never opened.
													URL url = new URL(updateUrl);
													Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
													startActivity(intent);
													finish();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										})
										.setCancelable(false)
										.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);
								// Keying the flag by notification id shows each notification once;
								// the flag is saved before the dialog appears.
								boolean isNews = sharedPreferences.getBoolean("news" + config.getNotificationId(), false);
								if (!isNews) {
									sharedPreferences.edit().putBoolean("news" + config.getNotificationId(), true).apply();
									new AlertDialog.Builder(LoginActivity.this)
											.setTitle(config.getNotificationTitle())
											.setMessage(config.getNotificationMessage())
											.setPositiveButton("OK", null)
											.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						Toast.makeText(LoginActivity.this, "error", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					// Logged whichever branch ran above.
					Log.i("mytag", "update not required");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				try {
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("mytag", "failed to fetch data");
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Authorization", LoginActivity.this.getString(R.string.basic_auth));
				return params;
			}
		};
		progressDialog.show();
		// Uses its own new queue rather than the shared one the login request uses.
		Volley.newRequestQueue(getApplicationContext()).add(updateRequest);

		// Runs last so that prefs, config and progressDialog exist before any listener can fire.
		setupViews(savedInstanceState);
	}

}
