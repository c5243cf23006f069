/*
 * Sets up process-wide services at startup and keeps the name of the current map as static state.
 * The static block loads the native library, and onCreate starts ACRA crash reporting and the
 * mapsforge graphic factory. setMapFile is the only writer of the map name. The three file getters
 * read that name, so they follow a change at once.
 */
package hu.welralio.humap;

import android.app.Application;
import android.content.Context;

import hu.welralio.utils.Android;

import java.io.File;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

/**
 * Crashes are reported through a notification, and each report holds only the listed fields.
 */
@ReportsCrashes(formUri="https://site-one.example/static/humap/error_report.php", mode=ReportingInteractionMode.NOTIFICATION, resNotifTickerText=R.string.crash_notif_ticker_text, resNotifTitle=R.string.crash_notif_title, resNotifText=R.string.crash_notif_text, resDialogText=R.string.crash_dialog_text, resDialogTitle=R.string.crash_notif_title, resDialogOkToast=R.string.crash_dialog_ok_toast, customReportContent={ReportField.PACKAGE_NAME, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.STACK_TRACE, ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE})
public class App extends Application {
	static {
		// Runs once, when the class is first initialized; if the library can't be loaded, the
		// class fails to initialize.
		System.loadLibrary("humap");
	}
	
	public static final boolean DEBUG = false;
	public static final File rootFolder = Android.getRootFolder();
	// These paths are fixed at class load from the root folder, unlike the getters below, which
	// need a Context to reach app-specific external storage.
	public static final File oldDataFolder = new File(rootFolder,"HuMap");
	public static final File oldMapsXml    = new File(oldDataFolder,"maps.xml");
	public static final File oldMapsFolder = new File(oldDataFolder,"maps");
	public static final File oldTempFolder = new File(oldDataFolder,"tmp");

	public static final String[] wwwRoot = new String[] {"http://site-one.example/static/humap/","https://site-one.example/static/humap/","http://site-two.example/dl/humap/","https://site-two.example/dl/humap/"};
	
	public static final String gplNotice = "This program is free software: you can redistribute it and/or modify it"+
	" under the terms of the GNU General Public License as published by the Free Software Foundation,"+
	" either version 3 of the License, or (at your option) any later version.\n"+
	"This program is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY;"+
	" without even the implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE."+
	" See the GNU General Public License for more details.\n"+
	"You should have received a copy of the GNU General Public License along with this program."+
	"  If not, see <http://www.gnu.org/licenses/>.";
	
	private static String mapFile = "";
	
	public static File getDataFolder(Context context) {
		return context.getExternalFilesDir(null);
	}
	public static File getMapsXml(Context context) {
		return new File(getDataFolder(context),"maps.xml");
	}
	public static File getMapsFolder(Context context) {
		return new File(getDataFolder(context),"maps");
	}
	public static File getTempFolder(Context context) {
		return context.getExternalCacheDir();
	}

	public static String getMapFile() {
		return mapFile;
	}
	// Returns true only if the stored name was replaced and a live MainActivity was told; the
	// force flag is passed on unchanged.
	public static boolean setMapFile(String newMapFile, boolean force) {
		if (newMapFile==null) newMapFile="";
		// An unchanged name returns early, so MainActivity isn't told twice about the same map.
		if (mapFile.equals(newMapFile)) return false;
		// The name is stored before looking for the activity, so it is kept even when no activity
		// is alive.
		mapFile = newMapFile;
		MainActivity activity = MainActivity.instance();
		if (activity!=null) {
			activity.mapFileChanged(force);
			return true;
		}
		return false;
	}
	
	// The three files differ only by extension: a map named budapest gives maps/budapest.map,
	// maps/budapest.idx and maps/budapest.etc under the data folder.
	public static File getFullMapFileName(Context context) {
		return new File(getMapsFolder(context),getMapFile()+".map");
	}
	public static File getMapIndexFileName(Context context) {
		return new File(getMapsFolder(context),getMapFile()+".idx");
	}
	public static File getMapAssetsFileName(Context context) {
		return new File(getMapsFolder(context),getMapFile()+".etc");
	}
	
	@Override
	public void onCreate() {
		// Crash reporting is started before super.onCreate, so failures in the rest of startup are
		// reported too.
		ACRA.init(this);
		super.onCreate();
		AndroidGraphicFactory.createInstance(this);
	}
}
