/*
 * Collects a seven-character tracker ID and exchanges it for a race configuration before opening
 * the main screen. The field is prefilled from the ID saved after the last successful login, or
 * from a "tid" query parameter on a VIEW intent, and a login starts at once when that value has
 * the right length. attemptLogin runs a RaceConfigLoader with loader id 0 through the support
 * LoaderManager. onLoadFinished either shows an error dialog or saves the ID, passes the config to
 * MainActivity and finishes. A static reference to the live instance makes any second onCreate
 * finish and relaunch this screen with the same view data.
 */
package dk.jaldedex.raceconnect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class LoginActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<RaceConfig> {
	private static String TAG = "LoginActivity";

	public static final String PREF_LOGIN_TID = "pref_login_tid";

	private static int LOGIN_TID_ERROR = 100;

	/**
	 * Set by the first instance to pass onCreate and cleared when a later instance relaunches the
	 * screen.
	 */
	private static LoginActivity mLoginActivity;

	// UI Views
	private EditText mTrackerIdEditText;

	private RaceConfig mRaceConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// A second instance clears the reference and starts a fresh LoginActivity carrying the
		// same view action and data. Because the reference is now null, that relaunched instance
		// takes the else branch and becomes the held one.
		if (mLoginActivity != null) {
			mLoginActivity = null;
			finish();
			startActivity(getIntentExtras());
			return;
		} else {
			mLoginActivity = this;
		}

		Button loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		mTrackerIdEditText = findViewById(R.id.trackerId);

		// Get last TID used
		SharedPreferences sp = App.getAppSharedPreferences();
		String tid = sp.getString(PREF_LOGIN_TID, "");

		// Override with TID from intent
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			String param = uri.getQueryParameter("tid");
			if (!StringUtils.isNullOrEmpty(param)) {
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(PREF_LOGIN_TID);
				editor.commit();
				tid = param;
			}
		}

		mTrackerIdEditText.setText(tid);

		// A prefilled ID of length 7 logs in without a tap. Otherwise the field takes focus and
		// the keyboard is asked for 250 ms later.
		if (isTrackerIdValid(mTrackerIdEditText.getText().toString())) {
			attemptLogin();
		} else {
			mTrackerIdEditText.requestFocus();
			showKeyboardAfterDelay(250);
		}

		FIRConfig.loadDefaults(true);
	}

	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart("+getLocalClassName()+")");
	}

	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume("+getLocalClassName()+")");
	}

	/**
	 * Builds a relaunch intent for this activity with NEW_TASK and CLEAR_TOP. It copies the VIEW
	 * action and URI only when a URI is present, so a link's tid still reaches the new instance.
	 */
	private Intent getIntentExtras() {
		Intent loginIntent = new Intent();
		loginIntent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".LoginActivity"));
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Copy the view action and its data
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				loginIntent.setAction(getIntent().getAction());
				loginIntent.setData(uri);
			}
		}

		return loginIntent;
	}

	/**
	 * Only the length is checked, so "A123456" passes as well as "1234567".
	 */
	private boolean isTrackerIdValid(String trackerId) {
		return trackerId.length() == 7;
	}

	private void showKeyboardAfterDelay(int timeout) {
		// postDelayed runs the Runnable on the UI thread after timeout milliseconds.
		mTrackerIdEditText.postDelayed(new Runnable() {
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTrackerIdEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, timeout);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTrackerIdEditText.getWindowToken(), 0);
	}

	private void attemptLogin() {
		mTrackerIdEditText.setError(null);

		if (!isTrackerIdValid(mTrackerIdEditText.getText().toString())) {
			mTrackerIdEditText.setError("Please Enter your 7 digit Tracker Id");
			mTrackerIdEditText.requestFocus();
		} else {
			hideKeyboard();
			// The first attempt creates loader 0 with initLoader. Later attempts call
			// restartLoader so a new RaceConfigLoader is built from the current text instead of
			// the earlier result being delivered again.
			Loader<RaceConfig> loader = getSupportLoaderManager().getLoader(0);
			if (loader == null) {
				getSupportLoaderManager().initLoader(0, null, this);
			} else {
				getSupportLoaderManager().restartLoader(0, getIntent().getExtras(), this);
			}
		}
	}

	/**
	 * Does the same as the listener set on the login button in onCreate.
	 */
	public void onLoginButtonClick(View view) {
		attemptLogin();
	}

	@Override
	public Loader<RaceConfig> onCreateLoader(int id, Bundle args) {
		showProgressDialog("Connecting Tracker ID");
		// Splits the ID into its first character and the rest, both upper-cased. For example
		// "ab12345" gives "A" and "B12345". attemptLogin has already ensured seven characters, so
		// both subsequences are non-empty.
		return new RaceConfigLoader(this, mTrackerIdEditText.getText().subSequence(0, 1).toString().toUpperCase(),
				mTrackerIdEditText.getText().subSequence(1, mTrackerIdEditText.getText().length()).toString().toUpperCase(),
				"TODO");
	}

	@Override
	public void onLoadFinished(Loader<RaceConfig> loader, RaceConfig raceConfig) {
		// A null config or one without a tracker ID means the lookup failed. The loader's own
		// message is shown, or "Unknown Tracker ID" when that message is empty.
		if (raceConfig == null || raceConfig.getTrackerId() == null) {
			String error = ((RaceConfigLoader) loader).getErrorMessage();
			showDialog("Login Error!", StringUtils.isNullOrEmpty(error) ? "Unknown Tracker ID" : error);
		} else {
			if (raceConfig.validate()) {
				mRaceConfig = raceConfig;

				// Persist the Tracker ID for each login
				SharedPreferences sp = App.getAppSharedPreferences();
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(PREF_LOGIN_TID, mTrackerIdEditText.getText().toString());
				// commit writes synchronously, so the ID is stored before MainActivity starts.
				editor.commit();

				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra(MainActivity.ARG_RACE_CONFIG, mRaceConfig);
				startActivity(intent);
				finish();
			} else {
				showDialog("Invalid or Missing Configuration?", "Sorry, we are unable to connect your TrackerID, please try again later");
			}
		}
		// Runs on every branch, so the dialog shown in onCreateLoader is always closed, after 250
		// ms.
		dismissProgressDialog(250);
	}

	@Override
	public void onLoaderReset(Loader<RaceConfig> loader) {
		Log.d(TAG, "onLoaderReset");
	}
}
