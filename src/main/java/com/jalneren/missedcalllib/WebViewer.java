/*
 * Shows the open source licenses web page in a WebView without a title bar; the no-title feature
 * is requested before any content is set.
 */
package com.jalneren.missedcalllib;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

/*
 * Webviewer to display the open source licenses page.
 */
public class WebViewer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(this);
		webView.loadUrl("http://www.appmaker.example/open-source-licenses/");
		setContentView(webView);

		super.onCreate(savedInstanceState);
	}
}
