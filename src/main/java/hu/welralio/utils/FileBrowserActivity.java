package hu.welralio.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hu.welralio.humap.App;
import hu.welralio.humap.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Simple file chooser, started through FileDialog.execute. Shows the subfolders of the current
 * folder and the files matching the formats. In open mode a tap on a file chooses it; in save mode
 * the name is typed (a tap on a file copies its name) and confirmed with the Save button or Enter.
 * The chosen absolute path is returned with RESULT_OK in EXTRA_FILE_PATH_RET.
 */
public class FileBrowserActivity extends XtraActivity
{
	
	public static final String EXTRA_OPEN = "hu.welralio.utils.FileBrowserActivity.open";
	public static final String EXTRA_FORMATS = "hu.welralio.utils.FileBrowserActivity.formats";
	public static final String EXTRA_TITLE = "hu.welralio.utils.FileBrowserActivity.title";
	public static final String EXTRA_FILE_PATH_RET = "hu.welralio.utils.FileBrowserActivity.filePathRet";
	
	private boolean open;
	/**
	 * Patterns made from the formats; empty means every file is shown.
	 */
	private final List<Pattern> filters = new ArrayList<>();
	/**
	 * Added to a typed name that matches no pattern, for example ".gpx" from "*.gpx".
	 */
	private String defaultExtension = "";
	
	private File folder;
	/**
	 * The parent folder shown as the first item, "..", or null at the top.
	 */
	private File parentFolder;
	private final List<File> items = new ArrayList<>();
	
	private TextView tvFolder;
	private ListView lvFiles;
	private View llSave;
	private EditText eFileName;
	private FileListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);
		
		Intent intent = getIntent();
		open = intent.getBooleanExtra(EXTRA_OPEN, true);
		setFormats(intent.getStringExtra(EXTRA_FORMATS));
		String title = intent.getStringExtra(EXTRA_TITLE);
		if(title != null) setTitle(title);
		
		tvFolder = findViewById(R.id.tvFolder);
		lvFiles = findViewById(R.id.lvFiles);
		llSave = findViewById(R.id.llSave);
		eFileName = findViewById(R.id.eFileName);
		
		llSave.setVisibility(open ? View.GONE : View.VISIBLE);
		eFileName.setOnEditorActionListener(new EnterListener(new Runnable() {
			@Override
			public void run() {
				save();
			}
		}));
		
		adapter = new FileListAdapter(this);
		lvFiles.setAdapter(adapter);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onFileClick(adapter.getItem(position));
			}
		});
		
		showFolder(getStartFolder());
	}
	
	/**
	 * The save button's onClick.
	 */
	public void bSave_Click(View v) {
		save();
	}
	
	/**
	 * Turns "*.gpx;*.kml" into case-insensitive patterns; '*' matches any run of characters.
	 */
	private void setFormats(String formats) {
		if(formats == null) return;
		for(String format : formats.split(";")) {
			filters.add(Pattern.compile(Pattern.quote(format).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE));
			if(defaultExtension.length() == 0 && format.startsWith("*.")) defaultExtension = format.substring(1);
		}
	}
	
	private boolean matchesFormats(String name) {
		if(filters.isEmpty()) return true;
		for(Pattern filter : filters) {
			if(filter.matcher(name).matches()) return true;
		}
		return false;
	}
	
	/**
	 * The external storage root, else the app's own data folder.
	 */
	private File getStartFolder() {
		return Android.hasExternalStorage() ? Android.getRootFolder() : App.getDataFolder(this);
	}
	
	/**
	 * Lists f: folders first, then the matching files, each sorted by name; hidden entries are
	 * left out. Returns false, keeping the current folder, when f cannot be listed.
	 */
	private boolean showFolder(File f) {
		File[] files = f == null ? null : f.listFiles();
		if(files == null || !f.isDirectory()) {
			if(folder != null) Android.showToast(this, getString(R.string.file_browser_cannot_open_folder));
			return false;
		}
		folder = f.getAbsoluteFile();
		parentFolder = folder.getParentFile();
		
		List<File> folders = new ArrayList<>();
		List<File> matching = new ArrayList<>();
		for(File file : files) {
			if(file.getName().startsWith(".")) continue;
			if(file.isDirectory()) folders.add(file);
			else if(matchesFormats(file.getName())) matching.add(file);
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(matching, byName);
		
		items.clear();
		if(parentFolder != null) items.add(parentFolder);
		items.addAll(folders);
		items.addAll(matching);
		adapter.notifyDataSetChanged();
		lvFiles.setSelection(0);
		tvFolder.setText(folder.getAbsolutePath());
		return true;
	}
	
	private void onFileClick(File f) {
		if(f.isDirectory()) {
			showFolder(f);
		} else if(open) {
			returnFile(f);
		} else {
			eFileName.setText(f.getName());
			eFileName.setSelection(eFileName.getText().length());
		}
	}
	
	/**
	 * Save mode: adds the default extension when the typed name matches no format, and asks
	 * before replacing an existing file.
	 */
	private void save() {
		String name = eFileName.getText().toString().trim();
		if(name.length() == 0) {
			Android.showToast(this, getString(R.string.file_browser_enter_name));
			return;
		}
		if(!matchesFormats(name)) name += defaultExtension;
		final File f = new File(folder, name);
		if(f.exists()) {
			Android.showConfirmDialog(this, String.format(getString(R.string.file_browser_confirm_overwrite), f.getName()), 0, new Runnable1<Boolean>() {
				@Override
				public void run(Boolean value) {
					if(value) returnFile(f);
				}
			});
		} else {
			returnFile(f);
		}
	}
	
	private void returnFile(File f) {
		Intent data = new Intent();
		data.putExtra(EXTRA_FILE_PATH_RET, f.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}
	
	private class FileListAdapter extends BaseAdapter
	{
		
		private final LayoutInflater inflater;
		
		public FileListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() { return items.size(); }
		
		@Override
		public File getItem(int position) { return items.get(position); }
		
		@Override
		public long getItemId(int position) { return position; }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : inflater.inflate(R.layout.file_browser_item, parent, false);
			File f = getItem(position);
			ImageView ivIcon = v.findViewById(R.id.ivIcon);
			TextView tvName = v.findViewById(R.id.tvName);
			boolean isParent = position == 0 && parentFolder != null && f == parentFolder;
			tvName.setText(isParent ? ".." : f.getName());
			if(f.isDirectory()) {
				ivIcon.setImageResource(R.drawable.folder);
				ivIcon.setVisibility(View.VISIBLE);
			} else {
				ivIcon.setImageDrawable(null);
				ivIcon.setVisibility(View.INVISIBLE);
			}
			return v;
		}
		
	}
	
}
