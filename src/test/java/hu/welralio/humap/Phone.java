package hu.welralio.humap;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part in the tests and the start: a phone with mounted storage that grants the
 * install-time permissions, a user who grants what the app asks for at the prompt, and the
 * hand-over of started activities and their results.
 */
public final class Phone {
	private Phone() { }

	public static void install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
	}

	/** Grants the permissions the activity asked for last, as a user does at the prompt. */
	public static void grantAsked(Activity activity) {
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		if (request == null) return;
		Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Launches MainActivity as the launcher does and answers its permission prompt. */
	public static ActivityController<MainActivity> startMain() {
		install();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		grantAsked(controller.get());
		return controller;
	}

	/** Copies a sample map of stubs/www into the maps folder and selects it, as the maps screen does. */
	public static void installMap(String name) throws Exception {
		install();
		File folder = App.getMapsFolder(RuntimeEnvironment.getApplication());
		folder.mkdirs();
		for (String ext : new String[] { ".map", ".idx" }) {
			File src = new File("stubs/www/maps/" + name + ext);
			if (src.exists()) Files.copy(src.toPath(), new File(folder, name + ext).toPath());
		}
		RuntimeEnvironment.getApplication().getSharedPreferences("main", 0).edit().putString("mapFile", name).commit();
	}

	/** Starts the activity that the given one started last, as the system does. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
		if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands a finished activity's result to the activity that started it for one. */
	public static void returnResult(Activity caller, Activity finished, Intent startIntent) {
		ShadowActivity shadow = Shadows.shadowOf(finished);
		Shadows.shadowOf(caller).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
	}
}
