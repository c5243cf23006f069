/*
 * Counts preference screens toward the same visible activity count that XtraActivity keeps, so
 * they take part in its foreground and background events too.
 */
package hu.welralio.utils;

import android.preference.PreferenceActivity;

public class XtraPreferenceActivity extends PreferenceActivity
{
	
	private boolean activityVisible = false;
	
	private void setActivityVisible(boolean value) {
		// Repeated calls with the same value change nothing, so stop then destroy lowers the count
		// once.
		if(activityVisible == value) return;
		activityVisible = value;
		if(activityVisible) {
			XtraActivity.setVisibleActivityCount(XtraActivity.getVisibleActivityCount() + 1);
		} else {
			XtraActivity.setVisibleActivityCount(XtraActivity.getVisibleActivityCount() - 1);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		setActivityVisible(true);
	}
	
	@Override
	protected void onStop() {
		setActivityVisible(false);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		setActivityVisible(false);
		super.onDestroy();
	}
	
}
