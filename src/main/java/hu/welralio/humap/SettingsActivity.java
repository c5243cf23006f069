package hu.welralio.humap;

import android.os.Bundle;
import android.preference.Preference;

import hu.welralio.utils.XtraPreferenceActivity;

/**
 * The settings screen (res/xml/settings.xml) over the default shared preferences, which
 * MainActivity.onResume reads. Its Quit entry closes the screen with MainActivity.RESULT_QUIT,
 * which makes MainActivity finish too.
 */
public class SettingsActivity extends XtraPreferenceActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		findPreference("quit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				setResult(MainActivity.RESULT_QUIT);
				finish();
				return true;
			}
		});
	}
	
}
