/*
 * Robolectric tests that drive MainActivity through its menu, the settings and file browser
 * screens it starts, and the dialogs it may show on start. Each test builds the activity with
 * Phone.startMain, in some cases after installing a map first. Phone.next follows into a started
 * screen, and Phone.returnResult hands that screen's result back to the main screen.
 * ShadowAlertDialog tells which dialog was shown last, and the rating test changes the "app_rate"
 * preferences directly to fake time passing between launches.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.mapsforgeintf.SystemOfUnits;
import hu.welralio.utils.FileBrowserActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void withoutMapTheScreenSaysWhy() {
		// With no map installed, the error text must name only the missing map and neither
		// permission problem, and no map view may exist.
		MainActivity main = Phone.startMain().get();
		String error = ((TextView) main.findViewById(R.id.tvError)).getText().toString();
		assertTrue(error, error.contains(main.getString(R.string.no_map_selected)));
		assertFalse(error, error.contains(main.getString(R.string.permission_write_needed)));
		assertFalse(error, error.contains(main.getString(R.string.permission_gps_needed)));
		assertEquals(null, main.mapView);
	}

	@Test
	public void selectedMapIsShownAndNamedInTheTitle() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		assertNotNull(main.mapView);
		assertSame(main.mapView.getAsView(), ((LinearLayout) main.findViewById(R.id.lMapView)).getChildAt(0));
		// title is a private field, so it is read by reflection; the expected text is the app name
		// followed by the map name, capitalised, in brackets.
		Field title = MainActivity.class.getDeclaredField("title");
		title.setAccessible(true);
		assertEquals(main.getString(R.string.app_name) + " (Budapest)", title.get(main));
	}

	@Test
	public void unitsChangedInSettingsReachTheMainScreen() {
		ActivityController<MainActivity> mainController = Phone.startMain();
		MainActivity main = mainController.get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iSettings);
		// The main screen is paused and stopped as when settings covers it, so the restart and
		// resume below follow the real lifecycle order before the units are checked.
		mainController.pause().stop();
		SettingsActivity settings = Phone.next(main, SettingsActivity.class).get();
		((ListPreference) settings.findPreference("units")).setValue(String.valueOf(SystemOfUnits.IMPERIAL.ordinal()));
		settings.finish();
		mainController.restart().resume();
		// With the imperial system chosen above, 1000 m is 3280.84 ft, which formats as "3281ft".
		assertEquals("3281ft", MainActivity.getSystemOfUnits().formatDistance(1000));
	}

	@Test
	public void quitInSettingsClosesTheMainScreen() {
		MainActivity main = Phone.startMain().get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iSettings);
		// The intent is captured before Phone.next consumes it, because it is needed later to pass
		// the settings result back to the main screen.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).peekNextStartedActivityForResult();
		SettingsActivity settings = Phone.next(main, SettingsActivity.class).get();
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// The loop has no bound, so it only ends if the "quit" preference is one of the adapter's
		// rows.
		int quit = 0;
		while (adapter.getItem(quit) != settings.findPreference("quit")) quit++;
		list.performItemClick(adapter.getView(quit, null, list), quit, adapter.getItemId(quit));
		assertTrue(settings.isFinishing());
		Phone.returnResult(main, settings, started.intent);
		// Only after the settings result reaches it does the main screen finish.
		assertTrue(main.isFinishing());
	}

	@Test
	public void fileBrowserHandsTheChosenPathBack() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// A two-point GPX track is written to external storage so the file browser lists it.
		File gpx = new File(Environment.getExternalStorageDirectory(), "walk.gpx");
		try (FileWriter w = new FileWriter(gpx)) {
			w.write("<?xml version=\"1.0\"?><gpx><trk><trkseg><trkpt lat=\"47.5\" lon=\"19.04\"/><trkpt lat=\"47.51\" lon=\"19.05\"/></trkseg></trk></gpx>");
		}
		Shadows.shadowOf(main).clickMenuItem(R.id.iLoadRoute);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).peekNextStartedActivityForResult();
		FileBrowserActivity browser = Phone.next(main, FileBrowserActivity.class).get();
		ListView files = (ListView) browser.findViewById(R.id.lvFiles);
		int i = 0;
		while (!gpx.equals(files.getAdapter().getItem(i))) i++;
		files.performItemClick(null, i, i);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(browser).getResultCode());
		assertEquals(gpx.getAbsolutePath(), Shadows.shadowOf(browser).getResultIntent().getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET));
		Phone.returnResult(main, browser, started.intent);
		// The route built from the returned path has one point per trkpt, here 2.
		assertEquals(2, main.getRoute().points.size());
	}

	@Test
	public void oldMapFormatIsWarnedAbout() throws Exception {
		Phone.installMap("budapest");
		File map = new File(App.getMapsFolder(RuntimeEnvironment.getApplication()), "budapest.map");
		byte[] bytes = Files.readAllBytes(map.toPath());
		// According to the inline note, the version is a big-endian int at offsets 24 to 27, so
		// this byte is its lowest one.
		bytes[27] = 2; // file version at offset 24, big-endian
		Files.write(map.toPath(), bytes);
		MainActivity main = Phone.startMain().get();
		assertNotNull(main.mapView);
		// The old map is still opened, but a dialog warns about its format.
		assertTrue(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("old file format"));
	}

	@Test
	public void mapUpdateIsOfferedOnceNinetyDaysAfterTheMapList() throws Exception {
		Phone.install();
		File mapsXml = App.getMapsXml(RuntimeEnvironment.getApplication());
		mapsXml.getParentFile().mkdirs();
		Files.copy(new File("stubs/www/maps.xml").toPath(), mapsXml.toPath());
		// At 89 days the map list is just under the ninety-day limit, so no update dialog may
		// appear.
		mapsXml.setLastModified(System.currentTimeMillis() - Duration.ofDays(89).toMillis());
		ActivityController<MainActivity> controller = Phone.startMain();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		mapsXml.setLastModified(System.currentTimeMillis() - Duration.ofDays(91).toMillis());
		// Pausing and resuming makes the main screen check the age of the list again, now 91 days.
		controller.pause().resume();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Phone.next(controller.get(), MapsActivity.class);
		// Reset clears the last dialog, so the final null check sees only what the last resume
		// showed, proving the offer is not made twice.
		ShadowAlertDialog.reset();
		controller.pause().resume();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingIsAskedForAfterTenLaunchesOverAWeek() {
		Phone.install();
		for (int launch = 1; launch <= 10; launch++) {
			// first_launch is moved 8 days back before the second launch, so the ten launches span
			// more than a week.
			if (launch == 2) { // a week later
				SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_rate", 0);
				prefs.edit().putLong("first_launch", prefs.getLong("first_launch", 0) - Duration.ofDays(8).toMillis()).commit();
			}
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Only the tenth launch may show the rating dialog.
			assertEquals(launch == 10, dialog != null && dialog.isShowing());
			// Earlier launches are torn down; the tenth is kept so its dialog can be answered.
			if (launch < 10) controller.pause().stop().destroy();
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The dialog from the tenth launch is still the latest one, so the check is that a further
		// launch leaves no rating dialog showing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
