/*
 * Shows a web page in a WebView: inline HTML from TemplateManager when the launching intent's
 * boolean extra is true, otherwise the app's website string resource, with the app cache set up
 * only for the website. onCreate runs onCreateWebViewerActivity, which calls super.onCreate
 * itself, and then hands off to Kiwi. Every other lifecycle and dialog override also forwards to
 * Kiwi. The webClient field counts taps on links with one URL prefix through countClick, which
 * sends a background GET and discards the reply.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.amazon.android.Kiwi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebViewerActivity extends Activity {
	
	private static final String TAG = "WebViewerActivity";
	WebView webView;

	@SuppressLint("NewApi")
	public void onCreateWebViewerActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.webview);
		// getActionBar exists from Honeycomb (API 11) on; the up arrow it enables is handled by
		// onOptionsItemSelected, which just finishes.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { getActionBar().setDisplayHomeAsUpEnabled(true); }
		// Stays false when the intent or its extras are missing, and getBoolean also yields false
		// for an absent key, so the website is the default.
		boolean show1800flowers = false;
		Intent i = this.getIntent();
		if (i != null) {
			Bundle b = i.getExtras();
			if (b != null) {
				show1800flowers = b.getBoolean("EXTRA_SHOW_1800FLOWERS");
			}
		}
		webView = (WebView)findViewById(R.id.webView);
		if (!show1800flowers) {
			// Caps the app cache at 1024*1024 = 1,048,576 bytes, but only below JELLY_BEAN_MR2
			// (API 18).
			if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) { webView.getSettings().setAppCacheMaxSize(1024*1024); }
			webView.getSettings().setAppCachePath(this.getApplicationContext().getCacheDir().getAbsolutePath());
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			ConnectivityManager cm =
			        (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// With no active network, LOAD_CACHE_ELSE_NETWORK makes the WebView use cached copies
			// even when stale, instead of LOAD_DEFAULT's normal expiry rules.
			if (activeNetwork == null) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}
		}
		webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public void onReceivedError(WebView view, 
		            int errorCode, String description, String failingUrl) {
		        Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.no_network)+": "+description, Toast.LENGTH_LONG).show();
		    }
		});
		if (show1800flowers) {
			webView.setBackgroundColor(0xFF000000);
			// Empty base and history URLs; the opaque black background set just above shows behind
			// the inline HTML.
			webView.loadDataWithBaseURL("", TemplateManager.html1800flowers, "text/html", "UTF-8", "");
		} else {
			webView.loadUrl(getResources().getString(R.string.nosapp_website_url));
		}
		// This replaces the client set above, so once this runs, webClient's click counting and
		// error toast handle the page loads.
		webView.setWebViewClient(webClient);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case android.R.id.home:
				this.finish();
				return true;
	      default:
	         return super.onOptionsItemSelected(item);
	      }
	}
	
	
	/**
	 * Initialized when the activity is constructed, so it is already set when
	 * onCreateWebViewerActivity installs it.
	 */
	WebViewClient webClient = new WebViewClient() {
        private static final String TAG = "WebViewClient";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading()");
                if (url.startsWith("http://www.1800flowers.com")) {
                	countClick("fl_botherme");
                }
                // Returning false lets the WebView load every URL itself; the prefix check only
                // triggers counting and never blocks navigation.
                return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.no_network)+": "+description, Toast.LENGTH_LONG).show();
        }
	};
	
	/**
	 * Each call starts a new thread so the request stays off the UI thread; nothing is returned,
	 * and callers cannot learn whether it succeeded. The query string is appended as given,
	 * without encoding.
	 */
	public static void countClick(String queryString) {
		new Thread(new Runnable() {
		    @Override
		    public void run() {
		        // Retreive Content
		        try {
		            URL url = new URL("http://www.appvendor.example/c?"+queryString);
		            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
		            urlConnection.setRequestMethod("GET");
		            urlConnection.setDoOutput(false);
		            // Connect and read each give up after 8000 ms, which bounds how long the
		            // thread lives.
		            urlConnection.setConnectTimeout(8000);
		            urlConnection.setReadTimeout(8000);
		            urlConnection.connect();
		            InputStream inStream = urlConnection.getInputStream();
		            // Reads at most 3 bytes just to complete the request; the reply content is
		            // never used.
		            byte[] buffer = new byte[3];
		            inStream.read(buffer);
		            inStream.close();
		            urlConnection.disconnect();
		        }
		        catch (Exception e) {
		            // Errors are ignored
		        }
		    }
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the result first; super runs only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		// Because the helper already calls super.onCreate, this override must not call it again;
		// the page is set up before Kiwi.onCreate runs.
		onCreateWebViewerActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// A non-null dialog from Kiwi wins; otherwise the platform default is used.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}
