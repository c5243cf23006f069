/*
 * Counts app launches in a private preferences file and shows a rate dialog once both limits are
 * reached: a number of launches and a number of days since the first counted launch. appLaunched
 * bumps and stores the counter on each call and then checks the limits. The dialog's buttons
 * either set the dont_show_again flag, which makes every later appLaunched return at once, or
 * reset the count and start time through remindLater.
 */
package hu.welralio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import hu.welralio.humap.R;

/**
 * Asks the user to rate the app once it has been launched enough times over enough days.
 */
public abstract class AppRatePopup
{
	
	/**
	 * A file of its own, kept apart from the default shared preferences that the settings screen
	 * uses.
	 */
	private static final String PREFS_NAME = "app_rate";
	private static final String PREF_DONT_SHOW_AGAIN = "dont_show_again";
	private static final String PREF_LAUNCH_COUNT = "launch_count";
	private static final String PREF_FIRST_LAUNCH = "first_launch";
	
	private static final int LAUNCHES_UNTIL_PROMPT = 10;
	private static final long DAYS_UNTIL_PROMPT = 7;
	
	/**
	 * Call once per launch. Both limits must be reached: at least LAUNCHES_UNTIL_PROMPT launches,
	 * and DAYS_UNTIL_PROMPT days since the first counted one.
	 */
	public static void appLaunched(Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once the flag is set, nothing is counted or written again.
		if(prefs.getBoolean(PREF_DONT_SHOW_AGAIN, false)) return;
		long now = System.currentTimeMillis();
		// The stored count plus this launch, so a stored 9 becomes 10 and meets
		// LAUNCHES_UNTIL_PROMPT.
		long launchCount = prefs.getLong(PREF_LAUNCH_COUNT, 0) + 1;
		long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(PREF_LAUNCH_COUNT, launchCount);
		// Zero means no start time is stored yet. The first call stamps it with now, so on that
		// launch the elapsed time is 0 and no prompt can come.
		if(firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
		}
		// commit writes synchronously, so the new count is on disk before any dialog is shown.
		editor.commit();
		// The day limit is computed in long because DAYS_UNTIL_PROMPT is long: 7 * 24 * 60 * 60 *
		// 1000 = 604,800,000 ms. A tenth launch six days after the first shows nothing, and the
		// next launch past day seven shows the dialog.
		if(launchCount >= LAUNCHES_UNTIL_PROMPT && now - firstLaunch >= DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
			showRateDialog(activity, prefs);
		}
	}
	
	private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		// No dialog is put on an activity that is already closing.
		if(activity.isFinishing()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.app_rate_title))
				.setMessage(activity.getString(R.string.app_rate_message))
				.setCancelable(true)
				.setPositiveButton(activity.getString(R.string.app_rate_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The flag is stored before the app page opens, so the prompt never comes
						// back.
						dontShowAgain(prefs);
						dialog.dismiss();
						Android.showAppPage(activity, activity.getPackageName());
					}
				})
				.setNeutralButton(activity.getString(R.string.app_rate_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						remindLater(prefs);
						dialog.dismiss();
					}
				})
				.setNegativeButton(activity.getString(R.string.app_rate_never), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dontShowAgain(prefs);
						dialog.dismiss();
					}
				})
				// Dismissing with back counts as "later".
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						remindLater(prefs);
					}
				});
		// Every path out of the dialog runs either dontShowAgain or remindLater: the three buttons
		// and a cancel.
		builder.create().show();
	}
	
	private static void dontShowAgain(SharedPreferences prefs) {
		prefs.edit().putBoolean(PREF_DONT_SHOW_AGAIN, true).commit();
	}
	
	/**
	 * Starts the counting over, so the next prompt comes after as many launches and days again.
	 */
	private static void remindLater(SharedPreferences prefs) {
		// The next prompt again needs ten launches and seven days, counted from now.
		prefs.edit().putLong(PREF_LAUNCH_COUNT, 0).putLong(PREF_FIRST_LAUNCH, System.currentTimeMillis()).commit();
	}
	
}
