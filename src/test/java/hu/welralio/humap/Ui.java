/*
 * Test helpers that act as the user: sizing and zooming the map view, touches and drags, fake GPS
 * fixes, dialog answers, test files, and the file browser in open and save mode. For the browser,
 * the caller's pending start intent is peeked, the browser is launched through Phone.next, and its
 * result is handed back through Phone.returnResult. Most helpers end by idling the main looper, so
 * that posted work has run before the test checks anything. Recorder is a canvas that notes what
 * the map view draws, for the drawing checks.
 */
package hu.welralio.humap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import hu.welralio.utils.FileBrowserActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does on the screens: taps and drags on the map, dialog answers, file choices. */
final class Ui {
	private Ui() { }

	static void idle() {
		// Runs every task queued on the paused main looper.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the map view a 480x800 size, so that it projects, and zooms in on the given place. */
	static MainActivity sized(MainActivity main, double lat, double lon) {
		View v = main.mapView.getAsView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		main.mapView.setCenter(lat, lon);
		// Zoom 16 is the starting level that the tests' pixel and radius checks are made at.
		main.mapView.setZoomLevel((byte) 16);
		idle();
		return main;
	}

	static void touch(MainActivity main, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state. The event is sent straight to
		// the map view and then returned to the pool.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		main.mapView.getAsView().dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(MainActivity main, PointF p) {
		touch(main, MotionEvent.ACTION_DOWN, p.x, p.y);
		touch(main, MotionEvent.ACTION_UP, p.x, p.y);
		idle();
	}

	static void drag(MainActivity main, PointF from, float dx, float dy) {
		touch(main, MotionEvent.ACTION_DOWN, from.x, from.y);
		// Four evenly spaced moves. For example, dx = 100 gives moves at +25, +50, +75 and +100
		// before the up at +100.
		for (int i = 1; i <= 4; i++) touch(main, MotionEvent.ACTION_MOVE, from.x + dx * i / 4, from.y + dy * i / 4);
		touch(main, MotionEvent.ACTION_UP, from.x + dx, from.y + dy);
		idle();
	}

	static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button of the dialog shown last, e.g. DialogInterface.BUTTON_POSITIVE. */
	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void yes() { answer(DialogInterface.BUTTON_POSITIVE); }

	static void no() { answer(DialogInterface.BUTTON_NEGATIVE); }

	/** Taps a row of the list the dialog shown last offers. */
	static void choose(int position) {
		ListView lv = dialog().getListView();
		// Passes a real row view built by the adapter, with the position also used as the id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		idle();
	}

	static File file(String name, String content) throws Exception {
		// Written to the external storage root, which Phone.install marks as mounted.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The file browser the caller started last: picks f (open mode) and hands the result back. */
	static void open(Activity caller, File f) {
		// Peeked, not taken, so that Phone.next can still take the same start; the intent is kept
		// so the result is delivered to the request it belongs to.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).peekNextStartedActivityForResult();
		FileBrowserActivity browser = Phone.next(caller, FileBrowserActivity.class).get();
		ListView files = (ListView) browser.findViewById(R.id.lvFiles);
		int i = 0;
		while (!f.equals(files.getAdapter().getItem(i))) i++;
		files.performItemClick(null, i, i);
		Phone.returnResult(caller, browser, started.intent);
		idle();
	}

	/** The file browser the caller started last: types a name (save mode), returns its file. */
	static File saveAs(Activity caller, String name) {
		ShadowActivity.IntentForResult started = Shadows.shadowOf(caller).peekNextStartedActivityForResult();
		FileBrowserActivity browser = Phone.next(caller, FileBrowserActivity.class).get();
		((EditText) browser.findViewById(R.id.eFileName)).setText(name);
		// Calls the save handler directly with no view, just as a click on the save button would.
		browser.bSave_Click(null);
		Phone.returnResult(caller, browser, started.intent);
		idle();
		// The saved path is read from the browser's result extra, not rebuilt from the typed name.
		return new File(Shadows.shadowOf(browser).getResultIntent().getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH_RET));
	}

	/** A canvas that notes what the app's draw code put on it. */
	static class Recorder extends Canvas {
		/**
		 * Bitmaps in draw order. Matrices are added only for matrix draws and are copies, so later
		 * changes by the drawing code do not alter them.
		 */
		final List<Bitmap> bitmaps = new ArrayList<>();
		final List<Matrix> matrices = new ArrayList<>();
		final List<Float> circles = new ArrayList<>();
		int paths;

		/**
		 * Backed by a 480x800 bitmap that the overridden calls never draw on.
		 */
		Recorder() { super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)); }

		static Recorder of(MainActivity main) {
			Recorder r = new Recorder();
			main.mapView.getAsView().draw(r);
			return r;
		}

		@Override public void drawBitmap(Bitmap b, Matrix m, Paint p) { bitmaps.add(b); matrices.add(new Matrix(m)); }
		@Override public void drawBitmap(Bitmap b, float x, float y, Paint p) { bitmaps.add(b); }
		@Override public void drawCircle(float x, float y, float r, Paint p) { circles.add(r); }
		@Override public void drawPath(android.graphics.Path path, Paint p) { paths++; }
	}
}
