/*
 * Robolectric tests of the maps screen and of FileDownload: listing the maps on the server,
 * downloading and selecting one, a failed download, updating and uninstalling, and a download
 * whose connection breaks partway. Helpers open MapsActivity from the main screen, read or tap
 * rows of its list, and answer the latest AlertDialog. await idles the main looper repeatedly, so
 * results posted from background threads get delivered. The last test runs its own ServerSocket
 * that writes HTTP responses by hand, so the break and the full resend are under the test's
 * control.
 */
package hu.welralio.humap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.utils.DownloadTask;
import hu.welralio.utils.FileDownload;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.mapsforge.map.reader.header.MapFileInfo;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsDownloadTest {
	/** Runs the main looper until the condition holds, at most 20 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 50 ms for up to 20000 ms, idling the main looper before each check so work
		// posted from background threads has run.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
		}
		throw new AssertionError("timed out");
	}

	/**
	 * After the click the looper is idled so whatever the button's handler posted runs before the
	 * test goes on.
	 */
	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static MapsActivity openMaps(MainActivity main) {
		// The maps screen is opened through the bSelectMap button here, and through the iMaps menu
		// item in openMapsAndCheck.
		main.findViewById(R.id.bSelectMap).performClick();
		return Phone.next(main, MapsActivity.class).get();
	}

	private static MapsActivity openMapsAndCheck(MainActivity main) throws Exception {
		Shadows.shadowOf(main).clickMenuItem(R.id.iMaps);
		MapsActivity maps = Phone.next(main, MapsActivity.class).get();
		maps.findViewById(R.id.bCheckForUpdates).performClick();
		// Waits for both the saved maps.xml and the list adapter, because the list is only filled
		// once the server's list has arrived.
		await(() -> App.getMapsXml(maps).exists() && ((ListView) maps.findViewById(R.id.lvMaps)).getAdapter() != null);
		return maps;
	}

	/** The texts of a row of the maps list: title, status, size. */
	private static String row(MapsActivity maps, int i) {
		ListView lv = maps.findViewById(R.id.lvMaps);
		View v = lv.getAdapter().getView(i, null, lv);
		// The parts are joined with "|", for example "Budapest (centre)|Not installed|1MB".
		return ((TextView) v.findViewById(R.id.tvTitle)).getText() + "|" + ((TextView) v.findViewById(R.id.tvStatus)).getText() + "|" + ((TextView) v.findViewById(R.id.tvSize)).getText();
	}

	private static void tap(MapsActivity maps, int i) {
		ListView lv = maps.findViewById(R.id.lvMaps);
		ListAdapter a = lv.getAdapter();
		lv.performItemClick(a.getView(i, null, lv), i, a.getItemId(i));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static long installedSize(MapsActivity maps, String name) {
		// A missing file has length 0, so the sum is 0 when none of the three files is installed.
		long size = 0;
		for (String ext : new String[] { ".map", ".idx", ".etc" })
			size += new File(App.getMapsFolder(maps), name + ext).length();
		return size;
	}

	@Test
	public void checkForUpdatesListsTheServersMaps() throws Exception {
		MainActivity main = Phone.startMain().get();
		MapsActivity maps = openMaps(main);
		assertEquals(View.VISIBLE, maps.findViewById(R.id.tvCaption).getVisibility());
		maps.findViewById(R.id.bCheckForUpdates).performClick();
		await(() -> ((ListView) maps.findViewById(R.id.lvMaps)).getAdapter() != null);
		// The served list holds two maps, listed in the order checked below.
		assertEquals(2, ((ListView) maps.findViewById(R.id.lvMaps)).getAdapter().getCount());
		assertEquals("Budapest (centre)|Not installed|1MB", row(maps, 0));
		assertEquals("Buda Castle District|Not installed|1MB", row(maps, 1));
	}

	@Test
	public void downloadedMapIsSelectedAndShown() throws Exception {
		MainActivity main = Phone.startMain().get();
		MapsActivity maps = openMapsAndCheck(main);
		tap(maps, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Confirming the download shows a progress dialog and a toast.
		assertEquals("Downloading map...", ShadowToast.getTextOfLatestToast());
		await(maps::isFinishing);
		assertEquals(980, ((ProgressDialog) progress).getProgress());
		assertTrue(Shadows.shadowOf(progress).hasBeenDismissed());
		// 6923 is the combined size of the three downloaded files.
		assertEquals(6923, installedSize(maps, "budapest"));
		assertEquals("budapest", App.getMapFile());
		assertNotNull(main.mapView);
		assertEquals(new File(App.getMapsFolder(main), "budapest.map"), main.mapView.getMapFile());
	}

	@Test
	public void failedDownloadShowsTheError() throws Exception {
		MainActivity main = Phone.startMain().get();
		// The test writes its own one-map list, so the download of "gone" fails and the error path
		// runs.
		App.getMapsXml(main).getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(App.getMapsXml(main))) {
			w.write("<maps><map><filename>gone</filename><name>Gone</name><size>100</size></map></maps>");
		}
		MapsActivity maps = openMaps(main);
		tap(maps, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		// Waits until the row's status no longer says it is downloading.
		await(() -> !row(maps, 0).contains("Downloading"));
		assertEquals(main.getString(R.string.error_file_download), ShadowToast.getTextOfLatestToast());
		assertEquals("Gone|Not installed|1MB", row(maps, 0));
		assertFalse(maps.isFinishing());
		// After the failure no map is selected and the maps screen stays open.
		assertEquals("", App.getMapFile());
	}

	@Test
	public void mapWithAnotherSizeIsUpdatedThenUninstalled() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		MapsActivity maps = openMapsAndCheck(main);
		// An installed map whose size differs from the list is shown as having an update.
		assertEquals("Budapest (centre)|Update available|1MB", row(maps, 0));
		MapFileInfo opened = main.mapView.getMapFileInfo();
		tap(maps, 0);
		// The neutral button starts the update, which the positive button then confirms.
		click(DialogInterface.BUTTON_NEUTRAL);
		click(DialogInterface.BUTTON_POSITIVE);
		await(maps::isFinishing);
		assertEquals(6923, installedSize(maps, "budapest"));
		// A new MapFileInfo object shows the main screen opened the replaced file again.
		assertNotSame(opened, main.mapView.getMapFileInfo()); // the replaced file is opened again

		MapsActivity again = openMapsAndCheck(main);
		assertEquals("Budapest (centre)|Installed|1MB", row(again, 0));
		tap(again, 0);
		// For a map that is already up to date the neutral button is hidden; negative and then
		// positive uninstall it.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		click(DialogInterface.BUTTON_NEGATIVE);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, installedSize(again, "budapest"));
		assertEquals("Budapest (centre)|Not installed|1MB", row(again, 0));
	}

	@Test
	public void downloadCutOffIsFetchedAgainWholeWhenTheServerIgnoresTheRange() throws Exception {
		MainActivity main = Phone.startMain().get();
		byte[] body = new byte[1000];
		// The cast wraps, so the bytes run 0 to 255 and then repeat.
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		// Port 0 lets the system pick a free port.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try {
				for (int n = 0; n < 2; n++) try (Socket s = server.accept()) {
					// The request is read once, at most 4096 bytes, and its content is not
					// checked.
					s.getInputStream().read(new byte[4096]);
					OutputStream o = s.getOutputStream();
					if (n == 0) { // the connection breaks after 500 bytes
						// 1f4 is hexadecimal for 500, the size of the only chunk; no closing
						// zero-size chunk follows, so the client sees the transfer break.
						o.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1f4\r\n".getBytes());
						o.write(body, 0, 500);
						o.write("\r\n".getBytes());
					} else { // the range is ignored: all of it again
						// The answer is a plain 200 with all 1000 bytes rather than a partial one,
						// as when a server ignores a range request.
						o.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\nConnection: close\r\n\r\n".getBytes());
						o.write(body);
					}
				}
			} catch (IOException e) {
			}
		}).start();
		File target = new File(App.getMapsFolder(main), "cut.map");
		FileDownload download = new FileDownload(main, false);
		download.tasks.add(new DownloadTask(new String[] { "http://localhost:" + server.getLocalPort() + "/cut.map" }, target));
		List<Exception> errors = new ArrayList<>();
		// The listener stores each task's error; null means the task succeeded.
		download.listener = (tag, error) -> errors.add(error);
		download.execute();
		await(() -> !errors.isEmpty());
		server.close();
		assertEquals(null, errors.get(0));
		// The file must equal the body exactly, so the 500 bytes kept from the broken transfer
		// must not remain in front of the full resend.
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
	}
}
