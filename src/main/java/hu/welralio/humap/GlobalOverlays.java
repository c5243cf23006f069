/*
 * Holds the one shared overlay collection, stored as a JSON string under overlays.json in the main
 * preferences. It also holds the overlay and parent folder picked for editing or deletion, set
 * through setActive.
 */
package hu.welralio.humap;

import android.content.Context;
import android.content.SharedPreferences;

import hu.welralio.humap.model.Folder;
import hu.welralio.humap.model.Overlays;

import org.json.JSONObject;

public abstract class GlobalOverlays {
	
	public static Overlays overlays = new Overlays();
	
	public static void load(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		try {
			overlays.fromJson(new JSONObject(preferences.getString("overlays.json","")));
			overlays.reloadLinks();
		} catch (Exception e) {
			// Any failure, including a missing value, leaves an empty collection.
			overlays.clear();
		}
	}
	
	public static void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("main", Context.MODE_PRIVATE).edit();
		editor.putString("overlays.json", overlays.toJson().toString());
		// commit writes synchronously, so the data is stored before the caller goes on.
		editor.commit();
	}
	
	private static Object activeOverlay;
	private static Folder activeParent;
	
	public static void setActive(Object overlay, Folder parent) {
		activeOverlay = overlay;
		activeParent = parent;
	}
	
	public static Object getActiveOverlay() {
		return activeOverlay;
	}
	
	public static Folder getActiveParent() {
		return activeParent;
	}
	
	public static boolean isActiveEditable() {
		// This is a reference check, so only overlays whose parent is the my folder object itself
		// count as editable.
		return activeParent==overlays.my;
	}
	
	public static void deleteActive(Context context) {
		activeParent.remove(activeOverlay);
		save(context);
	}
	
	
}
