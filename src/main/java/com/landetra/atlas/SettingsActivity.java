/*
 * Settings screen hosting a preference fragment. It fills the category-lock choices from
 * AtlasApplication.liveCategories and keeps the default-player summary showing the chosen entry.
 * Changing the category lock sets the static returnToMain flag, after which Back and Up relaunch
 * MainActivity with CLEAR_TOP and NEW_TASK instead of just finishing.
 */
package com.landetra.atlas;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {
	/**
	 * Static, so it stays set across instances once the category lock changes, and every later
	 * Back or Up here restarts MainActivity.
	 */
	protected static boolean returnToMain = false;

	@Override
	public void onBackPressed() {
		if (returnToMain)
			startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK));
		else finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			if (returnToMain)
				startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK));
			else finish();
		} else {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	public static class SettingsFragment extends PreferenceFragment {
		/**
		 * Registers the summary listener, then calls it once with the stored value so the summary
		 * is right when the screen opens, not only after a change. Checkbox values are read as
		 * booleans and others as strings.
		 */
		private void bindSummary(Preference preference) {
			preference.setOnPreferenceChangeListener(summaryUpdater);
			if (preference instanceof CheckBoxPreference)
				summaryUpdater.onPreferenceChange(preference,
						PreferenceManager.getDefaultSharedPreferences(preference.getContext())
								.getBoolean(preference.getKey(), false));
			else
				summaryUpdater.onPreferenceChange(preference,
						PreferenceManager.getDefaultSharedPreferences(preference.getContext())
								.getString(preference.getKey(), ""));
		}

		Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object o) {
				// For a list preference the summary is the label of the matching entry, not the
				// stored value. A value with no matching entry clears the summary to null.
				String stringValue = o.toString();
				if (preference instanceof ListPreference) {
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(stringValue);
					preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
				} else {
					preference.setSummary(stringValue);
				}
				return true;
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			MultiSelectListPreference categoryLock = (MultiSelectListPreference) findPreference(getString(R.string.key_category_lock));
			// With no live channels loaded there are no categories to offer, so the user is told
			// and the activity is finished.
			if (AtlasApplication.liveChannels.size() == 0) {
				Toast.makeText(getActivity(), "no data available", Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}
			// Entries and values are parallel arrays: index i holds a category name and its id as
			// a string, which is what the lock preference stores.
			String[] entries = new String[AtlasApplication.liveCategories.size()];
			String[] entryValues = new String[AtlasApplication.liveCategories.size()];
			try {
				for (int i = 0; i < AtlasApplication.liveCategories.size(); i++) {
					Category cat = AtlasApplication.liveCategories.get(i);
					String id = String.valueOf(cat.getId());
					String name = cat.getName();
					entryValues[i] = id;
					entries[i] = name;
				}
				categoryLock.setEntries(entries);
				categoryLock.setEntryValues(entryValues);
			} catch (Exception e) {
				e.printStackTrace();
			}

			categoryLock.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true lets the new selection be saved.
					returnToMain = true;
					return true;
				}
			});

			// Only the default-player preference gets a live summary.
			bindSummary(findPreference(getString(R.string.key_default_player)));

		}


	}
}
