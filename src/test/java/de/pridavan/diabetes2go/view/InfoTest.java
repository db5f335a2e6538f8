/*
 * Checks that the info screen's WebView loads the bundled info.html asset and that the asset
 * itself is complete HTML.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

import java.io.InputStream;
import java.util.Scanner;

public class InfoTest extends UserRun {

	@Test
	public void infoPageLoadsTheShippedAsset() throws Exception {
		Info info = open(R.string.info, Info.class);
		String url = shadowOf((WebView) info.findViewById(R.id.wv_info)).getLastLoadedUrl();
		assertEquals("file:///android_asset/info.html", url);
		try (InputStream page = info.getAssets().open(url.substring("file:///android_asset/".length()))) {
			// The \A delimiter makes Scanner return the whole stream as a single token.
			assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("</html>"));
		}
	}
}
