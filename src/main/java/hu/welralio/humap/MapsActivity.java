/*
 * Lists the maps the app knows of and lets the user download, update, select or delete each one.
 * createMapList rebuilds the list from the cached maps XML, falling back to maps.txt, then adds
 * local .map files that have no catalog entry, fills in installed sizes and download flags, sorts
 * the list and rebinds the ListView. downloadMap and bCheckForUpdates_Click start FileDownload
 * jobs, and both report back through onFinishDownload, which rebuilds the list. The
 * mapsDownloading set is shared between these paths and has to be updated before createMapList
 * runs, or entries show the wrong download state.
 */
package hu.welralio.humap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.humap.model.MapEntry;
import hu.welralio.humap.model.MapEntryCompare;
import hu.welralio.utils.Android;
import hu.welralio.utils.DownloadTask;
import hu.welralio.utils.FileDownload;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.XtraActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MapsActivity extends XtraActivity implements FileDownload.Listener {

	private ListView lvMaps;
	/**
	 * Filenames of maps whose download is still running; createMapList copies membership into each
	 * entry's downloading flag, and onFinishDownload removes the finished tag.
	 */
	private HashSet<String> mapsDownloading;
	/**
	 * Replaced on every createMapList call; the click handler indexes it by list position, which
	 * matches the rows because the adapter is built from this same sorted list.
	 */
	private List<MapEntry> mapList;
	private TextView tvCaption;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maps);
		tvCaption = findViewById(R.id.tvCaption);
		lvMaps = findViewById(R.id.lvMaps);
		lvMaps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final MapEntry e = mapList.get(position);
				switch (e.getStatus()) {
					case NOT_INSTALLED:
						// The size is shown in whole megabytes, rounded up by adding 1 after
						// integer division: 5,500,000 bytes gives 5,500,000/1024/1024 = 5, shown
						// as 6.
						Android.showConfirmDialog(MapsActivity.this,
								String.format(getString(R.string.map_download_confirm), e.getName(), (e.size/1024/1024)+1),
								0, new Runnable1<Boolean>() {
									@Override
									public void run(Boolean confirmed) {
										if (confirmed) {
											downloadMap(e.filename);
										}
									}
								});
						break;
					case INSTALLED:
					case UPDATE_AVAILABLE:
						AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
						builder
								.setMessage(getString(R.string.what_to_do))
								.setCancelable(true)
								.setPositiveButton(getString(R.string.select_map), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										selectMap(e.filename);
									}
								});
						// Only entries with a newer version get the neutral button, and it
						// downloads again under the same filename.
						if (e.getStatus() == MapEntry.Status.UPDATE_AVAILABLE) {
							builder
									.setNeutralButton(getString(R.string.update_map), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											Android.showConfirmDialog(MapsActivity.this,
													String.format(getString(R.string.map_update_confirm), e.getName(), (e.size/1024/1024)+1),
													0, new Runnable1<Boolean>() {
														@Override
														public void run(Boolean confirmed) {
															if (confirmed) {
																downloadMap(e.filename);
															}
														}
													});
										}
									});
						}
						builder
								.setNegativeButton(getString(R.string.uninstall_map), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										Android.showConfirmDialog(MapsActivity.this,
												String.format(getString(R.string.map_delete_confirm), e.getName()),
												0, new Runnable1<Boolean>() {
													@Override
													public void run(Boolean confirmed) {
														if (confirmed) {
															uninstallMap(e.filename);
														}
													}
												});
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
						break;
				}
			}
		});
		// Created before createMapList, which reads it for every entry.
		mapsDownloading = new HashSet<String>();
		createMapList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On Wi-Fi the catalog is refreshed on every resume; null stands in for the view because
		// the handler does not use it.
		if (Android.isOnWifi(this)) {
			bCheckForUpdates_Click(null);
		}
	}

	public void selectMap(String filename) {
		// An update replaces the file under the same name, so the main screen opens it again.
		if (!App.setMapFile(filename, true) && MainActivity.instance() != null)
			MainActivity.instance().mapFileChanged(true);
		finish();
	}

	@SuppressWarnings("UnusedDeclaration")
	public String[] strArrayConcat(String[] a, String b) {
        String[] r = new String[a.length];
        for(int i=0; i<a.length; i++)
            r[i] = a[i] + b;
        return r;
    }

	public void downloadMap(String filename) {
		// The download starts only when both network permissions are held; Android.all combines
		// the results for each permission.
		if (Android.all(Android.hasPermission(MapsActivity.this,
				new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE },
				getString(R.string.permission_internet_needed)))) {
			// The map is marked and the list rebuilt before the download starts, so its row shows
			// the download state at once.
			mapsDownloading.add(filename);
			createMapList();
			String[] urls = strArrayConcat(App.wwwRoot, "maps/" + filename);
			File mapsFolder = App.getMapsFolder(this);
			FileDownload fd = new FileDownload(MapsActivity.this, true);
			fd.tasks.add(new DownloadTask(strArrayConcat(urls, ".map"), new File(mapsFolder, filename + ".map")));
			fd.tasks.add(new DownloadTask(strArrayConcat(urls, ".idx"), new File(mapsFolder, filename + ".idx")));
			DownloadTask task = new DownloadTask(strArrayConcat(urls, ".etc"), new File(mapsFolder, filename + ".etc"));
			// The .map and .idx files are required, but a missing .etc file is allowed.
			task.optional = true;
			fd.tasks.add(task);
			fd.autoGzip = true;
			fd.listener = this;
			// The filename is the tag, so onFinishDownload can clear the in-progress mark and
			// select the map.
			fd.tag = filename;
			fd.execute();
			Android.showToast(this, getString(R.string.downloading_map) + "...");
		}
	}

	/**
	 * The results of the three deletes are ignored; after the rebuild a catalog entry stays in the
	 * list, while a local-only map drops out because its .map file is gone.
	 */
	public void uninstallMap(String filename) {
		File mapsFolder = App.getMapsFolder(this);
		(new File(mapsFolder, filename + ".map")).delete();
		(new File(mapsFolder, filename + ".idx")).delete();
		(new File(mapsFolder, filename + ".etc")).delete();
		createMapList();
	}

	public void createMapList() {
		mapList = new ArrayList<MapEntry>();
		StringBuilder xmlVersion = new StringBuilder();
		// When the XML could be read, the older maps.txt is deleted; otherwise maps.txt supplies
		// the entries.
		boolean readFromXML = MapEntry.loadXml(mapList, xmlVersion, App.getMapsXml(this));
		File txtForReading = new File(App.getDataFolder(this), "maps.txt");
		if (readFromXML) {
			try {
				txtForReading.delete();
			} catch (Exception ignored) {
			}
		} else {
			MapEntry.loadTxt(mapList, txtForReading);
		}
		//add local maps without info
		try {
			File mapsFolder = App.getMapsFolder(this);
			// If the folder cannot be listed, listFiles returns null and the loop throws, which
			// the outer catch absorbs, so no local-only entries are added.
			File files[] = mapsFolder.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(".map");
				}
			});
			HashSet<String> mapNames = new HashSet<String>();
			for (MapEntry inList : mapList)
				mapNames.add(inList.filename);
			for (File localFile : files) {
				String localFileName = localFile.getName();
				// Strips the ".map" suffix, so "region.map" becomes "region", the form used by
				// MapEntry.filename.
				String localName = localFileName.substring(0, localFileName.length() - ".map".length());
				if (!mapNames.contains(localName)) {
					MapEntry me = new MapEntry();
					me.filename = localName;
					mapList.add(me);
				}
			}
		} catch (Exception ignored) {
		}
		if (mapList.size() != 0) {
			File mapsFolder = App.getMapsFolder(this);
			for (final MapEntry e : mapList) {
				//size
				int installedSize = 0;
				try {
					// The prefix filename + "." matches the .map, .idx and .etc files of this map,
					// so their lengths add up to the installed size.
					File files[] = mapsFolder.listFiles(new FilenameFilter() {
						String prefix = e.filename + ".";
						@Override
						public boolean accept(File dir, String filename) {
							return filename.startsWith(prefix);
						}
					});
					//noinspection ForLoopReplaceableByForEach
					for (int i = 0; i < files.length; i++)
						installedSize += files[i].length();
				} catch (Exception ignored) {
					installedSize = 0;
				}
				// A total of zero leaves the field as the entry already had it.
				if (installedSize > 0) {
					e.installedSize = installedSize;
				}
				//downloading
				e.downloading = mapsDownloading.contains(e.filename);
			}
			Collections.sort(mapList, new MapEntryCompare(Locale.getDefault()));
			// The first visible row and its pixel offset are read before the adapter is replaced,
			// then restored, so a rebuild does not jump back to the top.
			int index = lvMaps.getFirstVisiblePosition();
			View firstChild = lvMaps.getChildAt(0);
			int y = (firstChild == null) ? 0 : firstChild.getTop() - lvMaps.getPaddingTop();
			lvMaps.setAdapter(new MapListAdapter(this, mapList));
			lvMaps.setSelectionFromTop(index, y);
			tvCaption.setVisibility(View.GONE);

			//check if newer app version avaliable, if we have the required XMLs
			final String versionText = xmlVersion.toString();
			// Only all-digit version text is compared with the app's versionCode; for example,
			// "42" against versionCode 40 offers the store page, and only when a market app is
			// present.
			if (versionText.matches("[0-9]+")) {
				try {
					int xmlVersionValue = Integer.parseInt(versionText);
					int appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					if (xmlVersionValue > appVersionCode)
						if (Android.hasMarket(this)) {
							Android.showConfirmDialog(this, getString(R.string.new_app_version_popup), 0, new Runnable1<Boolean>() {
								@Override
								public void run(Boolean confirmed) {
									if (confirmed) {
										Android.showAppPage(MapsActivity.this, "hu.welralio.humap");
									}
								}
							});
						}
				} catch (Exception ignored) {
				}
			}
		} else {
			// With no entries, the caption tells the user to check for updates.
			lvMaps.setAdapter(null);
			tvCaption.setVisibility(View.VISIBLE);
			tvCaption.setText(String.format(getString(R.string.hint_check_map_updates), getString(R.string.check_updates)));
		}
	}

	@Override
	public void onFinishDownload(Object tag, Exception e) {
		if (tag != null)
			mapsDownloading.remove(tag);
		createMapList();
		if (e != null) {
			if (!(e instanceof FileDownload.CanceledException)) {
				Android.showToast(this, getString(R.string.error_file_download));
				Log.w("humap", "Exception while download", e);
			}
		} else {
			// A successful download whose tag is a filename selects that map, which also closes
			// this screen.
			if (tag != null && tag instanceof String) {
				try {
					selectMap((String) tag);
				} catch (Exception ex) {
					Log.w("humap", "Could not select map " + tag, ex);
				}
			}
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void bCheckForUpdates_Click(View v) {
		if (Android.all(Android.hasPermission(MapsActivity.this,
				new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE },
				getString(R.string.permission_internet_needed)))) {
			FileDownload fd = new FileDownload(MapsActivity.this, false);
			DownloadTask dt = new DownloadTask(strArrayConcat(App.wwwRoot, "maps.xml"), App.getMapsXml(this));
			dt.validityRegex = Pattern.compile("xml");
			fd.tasks.add(dt);
			fd.listener = this;
			fd.execute();
		}
	}
}
