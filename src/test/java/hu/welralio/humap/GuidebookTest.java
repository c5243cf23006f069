package hu.welralio.humap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import hu.welralio.utils.Android;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GuidebookTest.FindingWebView.class)
public class GuidebookTest {
	/** The host's WebView has no page engine; this gives it the platform's find over the loaded page's text. */
	@Implements(WebView.class)
	public static class FindingWebView extends ShadowWebView {
		/**
		 * Static, so the test can read the last query that reached the WebView. It is not cleared
		 * between tests.
		 */
		static String found;

		@Implementation
		protected int findAll(String find) throws Exception {
			String text = new String(Files.readAllBytes(new File(getLastLoadedUrl().substring("file://".length())).toPath()), "UTF-8");
			// Tags become spaces so words in adjacent elements do not merge. Lowercasing both
			// sides makes the find case-insensitive.
			text = text.replaceAll("<[^>]*>", " ").toLowerCase();
			found = find;
			// The limit of -1 keeps trailing empty pieces, so pieces minus one is the match count:
			// "a x b x" split on "x" gives "a ", " b " and "", which is 2 matches.
			return text.split(java.util.regex.Pattern.quote(find.toLowerCase()), -1).length - 1;
		}
	}

	@Test
	public void guidebookOpensFromTheMenuAndItsSearchFindsAWord() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		// The map's assets file is copied to where the app looks for it.
		Files.copy(new File("stubs/www/maps/budapest.etc").toPath(), App.getMapAssetsFileName(main).toPath());
		Shadows.shadowOf(main).clickMenuItem(R.id.iGuidebook);
		HtmlActivity html = Phone.next(main, HtmlActivity.class).get();
		String url = Shadows.shadowOf((WebView) html.findViewById(R.id.wv)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("/budapest/guidebook/en/index.html"));
		assertTrue(new File(url.substring("file://".length())).isFile());

		Shadows.shadowOf(html).clickMenuItem(R.id.iSearch);
		assertEquals(View.VISIBLE, html.findViewById(R.id.searchBar).getVisibility());
		EditText text = html.findViewById(R.id.eSearchText);
		text.setText("Danube");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Danube", FindingWebView.found);
		// A null latest toast means no toast was shown for the word that was found.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		text.setText("Vienna");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(html.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guidebookOpensBlankWhenNoFolderCanBeMadeForIt() throws Exception {
		Phone.installMap("budapest");
		MainActivity main = Phone.startMain().get();
		Files.copy(new File("stubs/www/maps/budapest.etc").toPath(), App.getMapAssetsFileName(main).toPath());
		File cache = main.getExternalCacheDir();
		Android.deleteDirectory(cache);
		// With a file in the way, no cache folder can be made for the guidebook.
		assertTrue(cache.createNewFile()); // a file stands where the cache folder should be
		Shadows.shadowOf(main).clickMenuItem(R.id.iGuidebook);
		HtmlActivity html = Phone.next(main, HtmlActivity.class).get();
		// The page falls back to inline data rather than a file.
		assertTrue(Shadows.shadowOf((WebView) html.findViewById(R.id.wv)).getLastLoadedUrl().startsWith("data:"));
	}
}
