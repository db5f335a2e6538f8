/*
 * Shows a screen whose web view loads the bundled info.html page when the activity is created.
 */
package de.pridavan.diabetes2go.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Anzeigen der Info-Seite.
 */
public class Info extends Activity {
	/**
	 * URL into the app's bundled asset files.
	 */
	private final String INFO_PATH = "file:///android_asset/info.html";
	
	private WebView wv_info = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        
        this.wv_info = (WebView) this.findViewById(R.id.wv_info);
        this.wv_info.loadUrl(INFO_PATH);
    }
}
