package hu.welralio.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens FileBrowserActivity for a result. The chosen file's absolute path comes back to the
 * activity's onActivityResult in the FileBrowserActivity.EXTRA_FILE_PATH_RET extra, with
 * RESULT_OK.
 */
public abstract class FileDialog
{
	
	/**
	 * @param open true to pick an existing file, false to choose a name to save to
	 * @param formats file name patterns separated by ';', for example "*.gpx;*.kml"
	 */
	public static void execute(Activity activity, boolean open, String formats, int requestCode, String title) {
		Intent intent = new Intent(activity, FileBrowserActivity.class);
		intent.putExtra(FileBrowserActivity.EXTRA_OPEN, open);
		intent.putExtra(FileBrowserActivity.EXTRA_FORMATS, formats);
		intent.putExtra(FileBrowserActivity.EXTRA_TITLE, title);
		activity.startActivityForResult(intent, requestCode);
	}
	
}
