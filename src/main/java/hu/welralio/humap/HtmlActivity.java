package hu.welralio.humap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import hu.welralio.utils.Android;
import hu.welralio.utils.EnterListener;
import hu.welralio.utils.Runnable1;
import hu.welralio.utils.StringUtils;
import hu.welralio.utils.XtraActivity;
import hu.welralio.utils.ZipExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This activity may receive a URL or text html message for displaying it in a web view.
 * Features an integrated search bar.
 * It may extract .ZIP files with the WebViews home page in it.
 */
public class HtmlActivity extends XtraActivity {
	/**
	 * Callers pass the ordinal as the pageid extra, so reordering these changes which page opens.
	 */
	public enum PageId {
		BLANK,EDIT_MAP,OVERLAYS
	};
	public enum IntentKey {
		PAGEID("pageid"),URL("url"),ZIP("zip"),ZIP_REGEX("zipregex"),HTML_DATA("htmldata");
		
		public final String key;
		
		IntentKey(String key) {
			this.key = key;
		}
	};
	
	public static final String HTML_HEADER = "<html><head><meta charset='utf-8'/></head><body bgcolor='#c0c0c0'>";
	public static final String HTML_FOOTER = "</body></html>";
	
	/**
	 * Shared by all instances; it only grows while the process lives.
	 */
	private static int id;
	private static int generateId() {
		return ++id;
	}
	
	private WebView wv;
	private Button bPrev,bNext;
	private LinearLayout searchBar;
	private EditText eSearchText;
	private File tempFolder;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html);
		wv = findViewById(R.id.wv);
		searchBar = findViewById(R.id.searchBar);
		eSearchText = findViewById(R.id.eSearchText);
		bPrev = findViewById(R.id.bPrev);
		bNext = findViewById(R.id.bNext);
		
		// create a unique temporary folder first
		File tempFolder;
		// mkdirs() is false for a folder left by an earlier run, so the next number is tried. When
		// the folder can't be made at all, the loop stops and pages fail to load.
		do {
			tempFolder = new File(App.getTempFolder(this),"html"+generateId());
		} while (!tempFolder.mkdirs() && tempFolder.exists());
		this.tempFolder = tempFolder;
		
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// hardware layer from KitKat on, software layer on older versions
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
				Android.setViewLayerType(wv, View.LAYER_TYPE_HARDWARE,null);
			} else {
				Android.setViewLayerType(wv, View.LAYER_TYPE_SOFTWARE,null);
			}
		}
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e("HuMap","WebView error: "+errorCode+" ("+description+")");
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				showSearchBar(false);
				if (url.indexOf(':')>=0 && !url.startsWith("file://") ) {
					// external links are opened in another app after confirmation
					Android.showConfirmDialog(HtmlActivity.this, getString(R.string.confirm_external_link), 0, new Runnable1<Boolean>(){
						@Override
						public void run(Boolean value) {
							if (value) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					});
					return true;
				}
				return false;
			}
		});
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		eSearchText.setOnEditorActionListener(new EnterListener(new Runnable() {
			@Override
			public void run() {
				doSearch(true);
			}
		}));
		
		
		// The launching intent goes through the same path as later intents.
		onNewIntent(getIntent());
	}


	@Override
	protected void onDestroy() {
		// Removes the folder with every file extracted into it.
		if (tempFolder!=null) {
			Android.deleteFolder(tempFolder);
		}
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.htmlmenu,menu);
		try { 
			menu.findItem(R.id.iSearch).setIcon(android.R.drawable.ic_menu_search);
		} catch (Exception e) {}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.iSearch:
			showSearchBar(true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		if (searchBar.getVisibility()==View.VISIBLE) showSearchBar(false);
		else if (wv.canGoBack()) wv.goBack();
		else super.onBackPressed();
	}
	
	@Override
	public boolean onSearchRequested() {
		showSearchBar(true);
		// false keeps the system search UI from opening.
		return false;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		Map<String,String> params = new HashMap<String,String>();
		for (IntentKey key : IntentKey.values()) {
			// Every extra is stored as text, e.g. an int page id 1 becomes "1".
			Object value = extras.get(key.key);
			if (value!=null) params.put(key.key, value.toString());
		}
		loadPage(params);
	}
	
	private String searchText;
	
	/**
	 * Show or hide the built-in search bar
	 * @param show
	 */
	private void showSearchBar(boolean show) {
		if (show) {
			searchBar.setVisibility(View.VISIBLE);
			eSearchText.requestFocus();
			eSearchText.selectAll();
		} else {
			searchBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Perform find all or find next
	 * @param forward
	 */
	private void doSearch(boolean forward) {
		String searchText = eSearchText.getText().toString();
		if (searchText.length()==0) return;
		Android.showSoftKeyboard(this, eSearchText, false);
		// New text runs find-all; the same text again steps to the next or previous match.
		if (this.searchText==null || !this.searchText.equals(searchText)) { 
			this.searchText = searchText;
			try {
				int count = wv.findAll(searchText);
				if (count==0) Android.showToast(this, getString(R.string.not_found));
			} catch (Exception e) {
				try {
					// Reflection reaches methods the compile-time API may lack; failures are
					// ignored.
					WebView.class.getMethod("findAllAsync", String.class).invoke(wv, searchText);
				} catch (Exception ex) {}
			}
			try {
				WebView.class.getMethod("setFindIsUp", boolean.class).invoke(wv, true); // for highlight support
			} catch (Exception ex) {}
		} else {
			wv.findNext(forward);
		}
	}
	
	public void bPrev_Click(View v) {
		doSearch(false);
	}
	
	public void bNext_Click(View v) {
		doSearch(true);
	}
	
	/**
	 * Load the page whether it is given by page id, a zip file or html data
	 * @param params
	 */
	protected void loadPage(Map<String,String> params) {
		// Precedence is page id, then zip, then html data; with none of them nothing is loaded.
		if (params==null) {
			loadPageById(PageId.BLANK);
		} else if (params.containsKey(IntentKey.PAGEID.key)) {
			int pageId = Integer.valueOf(params.get(IntentKey.PAGEID.key));
			// The id is an ordinal; a value outside PageId throws.
			loadPageById(PageId.values()[pageId]);
		} else if (params.containsKey(IntentKey.ZIP.key)) {
			loadPage(new File(params.get(IntentKey.ZIP.key)),params.get(IntentKey.URL.key),params.get(IntentKey.ZIP_REGEX.key));
		} else if (params.containsKey(IntentKey.HTML_DATA.key)) {
			loadText(params.get(IntentKey.HTML_DATA.key));
		}
	}
	
	
	
	private String getPageTextById(PageId pageId) {
		// BLANK keeps body empty, giving just header and footer.
		String body = "";
		switch (pageId) {
		case EDIT_MAP:
			body = Android.getStringRecursive(this, "html_edit_map");
			break;
		case OVERLAYS:
			body = Android.getStringRecursive(this, "html_overlays");
			break;
		}
		return HTML_HEADER+body+HTML_FOOTER; 
	}
	
	private void loadPageByUrl(String url) {
		wv.stopLoading();
		wv.loadUrl(url);
		wv.reload();
	}
	
	private void loadPageById(PageId pageId) {
		loadText(getPageTextById(pageId));
	}
	
	/**
	 * Extract a zip file into the temporary folder and load the given page from it
	 * @param zipFile
	 * @param url page path inside the extracted files
	 * @param rootPath filter passed to the extractor
	 */
	private void loadPage(File zipFile, String url, String rootPath) {
		try {
			ZipExtractor.extract(zipFile,rootPath,tempFolder);
			// A leading slash is dropped so the path resolves inside tempFolder: "/index.html"
			// gives tempFolder/index.html.
			if (url.startsWith("/")) url = url.substring(1);
			url = "file://"+new File(tempFolder,url).getAbsolutePath();
			loadPageByUrl(url);
		} catch (Exception e) {
			// Also reached when no url extra was given, since url is then null.
			loadPageById(PageId.BLANK);
		}
	}
	
	private void loadText(String html) {
		html = StringUtils.htmlEntities(html);
		String url = Android.makeDataUrl(html.getBytes(), "text/html");
		loadPageByUrl(url);
	}
}
