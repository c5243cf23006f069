/*
 * Activity base that keeps a process-wide count of started activities and turns it into app
 * foreground and background events for registered listeners. A count above zero reports foreground
 * at once, while reaching zero only schedules a check two seconds later, so moving between
 * activities, which stops one and starts another, does not report background.
 */
package hu.welralio.utils;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class XtraActivity extends Activity
{
	
	/**
	 * Created when the class loads, so it binds to the looper of the thread that loads it, which
	 * must have one.
	 */
	private static Handler myHandler = new Handler();
	
	private static int visibleActivityCount = 0;
	public static int getVisibleActivityCount() { return visibleActivityCount; }
	protected static void setVisibleActivityCount(int newValue) {
		// Unchanged values return early, so repeated calls neither reschedule nor notify.
		if(visibleActivityCount == newValue) return;
		visibleActivityCount = newValue;
		// Any pending background check is dropped on each change, so only the last drop to zero
		// starts the two-second timer.
		myHandler.removeCallbacks(appBackgroundEventTask);
		if(visibleActivityCount == 0) {
			myHandler.postDelayed(appBackgroundEventTask, 2000);
		} else {
			setAppIsInForeground(true);
		}
	}
	
	private static boolean appIsInForeground = false;
	public static boolean getAppIsInForeground() { return appIsInForeground; }
	private static void setAppIsInForeground(boolean value) {
		if(appIsInForeground == value) return;
		appIsInForeground = value;
		// Listeners are called while the list is locked, so a listener that adds another listener
		// on a different thread would wait.
		synchronized(appStateChangeListeners) {
			for(AppStateChangeListener listener : appStateChangeListeners) {
				if(appIsInForeground) listener.onAppToForeground(); else listener.onAppToBackground();
			}
		}
	}
	
	public static interface AppStateChangeListener
	{
		public void onAppToForeground();
		public void onAppToBackground();
	}
	
	private static List<AppStateChangeListener> appStateChangeListeners = new ArrayList<>();
	public static void addAppStateChangeListener(AppStateChangeListener listener) {
		synchronized(appStateChangeListeners) { appStateChangeListeners.add(listener); }
	}
	
	private boolean activityVisible = false;
	private void setActivityVisible(boolean value) {
		// The guard makes onStop followed by onDestroy count only once.
		if(activityVisible == value) return;
		activityVisible = value;
		if(activityVisible) {
			setVisibleActivityCount(getVisibleActivityCount() + 1);
		} else {
			setVisibleActivityCount(getVisibleActivityCount() - 1);
		}
	}
	public boolean isActivityVisible() { return activityVisible; }
	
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
	
	private static Runnable appBackgroundEventTask = new Runnable() { public void run() {
		// Checks again because an activity may have started during the delay.
		if(getVisibleActivityCount() == 0) setAppIsInForeground(false);
	}};
	
}
