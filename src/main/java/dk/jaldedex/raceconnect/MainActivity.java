/*
 * Shows the tabs for a race configuration that arrives as a Parcelable extra, with each tab a
 * fragment inside R.id.content chosen by the bottom navigation. Which tabs exist depends on the
 * config. Mode picks race or status, results is always present, and ticket, heart rate, assistance
 * and event app each need their own flag or value. Fragments are added once under fixed tags "1"
 * to "6" and from then on only hidden and shown, so each keeps its state while another tab is
 * open. mActiveFragment records the visible fragment so the next selection knows what to hide.
 */
package dk.jaldedex.raceconnect;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends BaseActivity {
	/**
	 * Extra key under which LoginActivity puts the RaceConfig.
	 */
	public static final String ARG_RACE_CONFIG = "arg_race_config";

	private RaceConfig mRaceConfig;

	/**
	 * The fragment currently shown; every tab switch hides it first, so it must never be null once
	 * onCreate has finished.
	 */
	private Fragment mActiveFragment;
	private RaceFragment mRaceFragment;
	private StatusFragment mStatusFragment;
	private TicketFragment mTicketFragment;
	private HRMFragment mHRMFragment;
	private ResultFragment mResultFragment;
	private AssistanceFragment mAssistanceFragment;
	private EventAppFragment mEventAppFragment;

	/**
	 * Each case hides the active fragment, shows the chosen one and records it as active. Only the
	 * results tab reloads each time it is shown. A menu item exists only for a fragment that
	 * onCreate created, so the referenced field is set whenever its case runs. Returning false
	 * leaves any unknown item unselected.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			FragmentManager fm = getSupportFragmentManager();
			switch (item.getItemId()) {
				case R.id.navigation_hrm:
					fm.beginTransaction().hide(mActiveFragment).show(mHRMFragment).commit();
					mActiveFragment = mHRMFragment;
					return true;
				case R.id.navigation_status:
					fm.beginTransaction().hide(mActiveFragment).show(mStatusFragment).commit();
					mActiveFragment = mStatusFragment;
					return true;
				case R.id.navigation_assistance:
					fm.beginTransaction().hide(mActiveFragment).show(mAssistanceFragment).commit();
					mActiveFragment = mAssistanceFragment;
					return true;
				case R.id.navigation_event_app:
					fm.beginTransaction().hide(mActiveFragment).show(mEventAppFragment).commit();
					mActiveFragment = mEventAppFragment;
					return true;
				case R.id.navigation_results:
					fm.beginTransaction().hide(mActiveFragment).show(mResultFragment).commit();
					mResultFragment.reload();
					mActiveFragment = mResultFragment;
					return true;
				case R.id.navigation_race:
					fm.beginTransaction().hide(mActiveFragment).show(mRaceFragment).commit();
					mActiveFragment = mRaceFragment;
					return true;
				case R.id.navigation_ticket:
					fm.beginTransaction().hide(mActiveFragment).show(mTicketFragment).commit();
					mActiveFragment = mTicketFragment;
					return true;
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		BottomNavigationView navView = findViewById(R.id.nav_view);
		navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		Bundle extras = getIntent().getExtras();
		mRaceConfig = extras.getParcelable(ARG_RACE_CONFIG);
		// Without a config no tab can be built, so the activity ends before touching the menu.
		if (mRaceConfig == null) {
			finish();
			return;
		}

		// After a configuration change or a restore, the fragment manager brings the tabs back
		// itself, with the one that showed: they are looked up by tag instead of added again.
		FragmentManager fm = getSupportFragmentManager();
		Menu menu = navView.getMenu();

		// Create always available tabs
		if (mRaceConfig.getMode() == 2) {
			mRaceFragment = (savedInstanceState == null) ? RaceFragment.newInstance(mRaceConfig) : (RaceFragment) fm.findFragmentByTag("1");
			menu.add(Menu.NONE, R.id.navigation_race, Menu.NONE, getString(R.string.title_race))
					.setIcon(R.drawable.ic_943_running);
			// Only a fresh start adds the first tab, and it is added visible. Every later tab is
			// added and hidden in a single transaction.
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mRaceFragment, "1").commit();
			mActiveFragment = mRaceFragment;
		} else {
			mStatusFragment = (savedInstanceState == null) ? StatusFragment.newInstance(mRaceConfig) : (StatusFragment) fm.findFragmentByTag("1");
			menu.add(Menu.NONE, R.id.navigation_status, Menu.NONE, getString(R.string.title_status))
					.setIcon(R.drawable.ic_816_satellite);
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mStatusFragment, "1").commit();
			mActiveFragment = mStatusFragment;
		}

		if (mRaceConfig.isTicketScreen()) {
			mTicketFragment = (savedInstanceState == null) ? TicketFragment.newInstance(mRaceConfig) : (TicketFragment) fm.findFragmentByTag("2");
			menu.add(Menu.NONE, R.id.navigation_ticket, Menu.NONE, getString(R.string.title_ticket))
					.setIcon(R.drawable.ic_1055_ticket);
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mTicketFragment, "2").hide(mTicketFragment).commit();
		}

		mResultFragment = (savedInstanceState == null) ? ResultFragment.newInstance(mRaceConfig) : (ResultFragment) fm.findFragmentByTag("3");
		menu.add(Menu.NONE, R.id.navigation_results, Menu.NONE, getString(R.string.title_results))
				.setIcon(R.drawable.ic_1097_timer);
		if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mResultFragment, "3").hide(mResultFragment).commit();

		// Create configurable tabs
		if (mRaceConfig.isHRMScreen() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mHRMFragment = (savedInstanceState == null) ? HRMFragment.newInstance(mRaceConfig) : (HRMFragment) fm.findFragmentByTag("4");
			menu.add(Menu.NONE, R.id.navigation_hrm, Menu.NONE, getString(R.string.title_hrm))
					.setIcon(R.drawable.ic_748_heart);
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mHRMFragment, "4").hide(mHRMFragment).commit();
		}
		// Assistance appears only when an emergency phone number is set, and the event app tab
		// only when an app store URL is set.
		if (!StringUtils.isNullOrEmpty(mRaceConfig.getEmergencyPhone())) {
			mAssistanceFragment = (savedInstanceState == null) ? AssistanceFragment.newInstance(mRaceConfig) : (AssistanceFragment) fm.findFragmentByTag("5");
			menu.add(Menu.NONE, R.id.navigation_assistance, Menu.NONE, getString(R.string.title_assistance))
					.setIcon(R.drawable.ic_735_phone);
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mAssistanceFragment, "5").hide(mAssistanceFragment).commit();
		}

		if (!StringUtils.isNullOrEmpty(mRaceConfig.getAppStoreUrl())) {
			mEventAppFragment = (savedInstanceState == null) ? EventAppFragment.newInstance(mRaceConfig) : (EventAppFragment) fm.findFragmentByTag("6");
			menu.add(Menu.NONE, R.id.navigation_event_app, Menu.NONE, getString(R.string.title_event_app))
					.setIcon(R.drawable.ic_703_download);
			if (savedInstanceState == null) fm.beginTransaction().add(R.id.content, mEventAppFragment, "6").hide(mEventAppFragment).commit();
		}

		// This only changes the choice when the manager already holds fragments, as after a
		// restore. It picks whichever tab was visible, in place of the default first tab set
		// above.
		for (Fragment fragment : fm.getFragments()) {
			if (fragment.getId() == R.id.content && !fragment.isHidden()) {
				mActiveFragment = fragment;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * The activity never closes on back directly. Mode leaves exactly one of the status and race
	 * fragments set, and that fragment's logout dialog is shown.
	 */
	@Override
	public void onBackPressed() {
		// Let the status or race fragment handle the back press
		if (mStatusFragment != null) {
			mStatusFragment.showLogoutDialog();
		} else if (mRaceFragment != null) {
			mRaceFragment.showLogoutDialog();
		}
	}
}
