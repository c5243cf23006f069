package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void withoutMapTheScreenSaysWhy() {
		MainActivity main = Phone.startMain().get();
		String error = ((TextView) main.findViewById(R.id.tvError)).getText().toString();
		assertTrue(error, error.contains(main.getString(R.string.no_map_selected)));
		assertEquals(null, main.mapView);
	}

	@Test
	public void selectedMapIsShownAndNamedInTheTitle() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		assertNotNull(main.mapView);
		assertSame(main.mapView.getAsView(), ((LinearLayout) main.findViewById(R.id.lMapView)).getChildAt(0));
		Field title = MainActivity.class.getDeclaredField("title");
		title.setAccessible(true);
		assertEquals(main.getString(R.string.app_name) + " (Budapest)", title.get(main));
	}

	@Test
	public void unitsChangedInSettingsReachTheMainScreen() {
		ActivityController<MainActivity> mainController = Phone.startMain();
		MainActivity main = mainController.get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iSettings);
		mainController.pause().stop();
		SettingsActivity settings = Phone.next(main, SettingsActivity.class).get();
		((ListPreference) settings.findPreference("units")).setValue(String.valueOf(SystemOfUnits.IMPERIAL.ordinal()));
		settings.finish();
		mainController.restart().resume();
		assertEquals("3281ft", MainActivity.getSystemOfUnits().formatDistance(1000));
	}

	@Test
	public void quitInSettingsClosesTheMainScreen() {
		MainActivity main = Phone.startMain().get();
		Shadows.shadowOf(main).clickMenuItem(R.id.iSettings);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(main).peekNextStartedActivityForResult();
		SettingsActivity settings = Phone.next(main, SettingsActivity.class).get();
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		int quit = 0;
		while (adapter.getItem(quit) != settings.findPreference("quit")) quit++;
		list.performItemClick(adapter.getView(quit, null, list), quit, adapter.getItemId(quit));
		assertTrue(settings.isFinishing());
		Phone.returnResult(main, settings, started.intent);
		assertTrue(main.isFinishing());
	}

	@Test
	public void fileBrowserHandsTheChosenPathBack() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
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
		assertEquals(2, main.getRoute().points.size());
	}
}
