/*
 * Hosts a WebView that shows the bundled index.html asset above a banner ad, and routes link taps
 * through custom WebView clients. onCreate sets up the views and settings, loads the asset page
 * through readFile, and installs AdLinkClient. That client keeps https links on the status-links
 * host inside the WebView and sends other links to the sites activity after trying to show an
 * interstitial ad. The inner WebViewClient shadows the platform class, so each client subclass
 * here inherits its progress bar toggling and error toast. The back key reloads the asset page and
 * exits only when pressed twice within two seconds.
 */
package co.ralvovan.topstatus;

import adrt.ADRTLogCatReader;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

	private AdView adView;
	/**
	 * Set by the first back press and cleared by ExitResetRunnable 2000 ms later; a second press
	 * while it is true lets the activity close.
	 */
	boolean doubleBackToExitPressedOnce = false;
	WebView web1;
	ProgressBar pbar;


		@Override
		public void onBackPressed() {
			// Every back press first returns the WebView to the asset home page, so back never
			// walks WebView history. For example, a press at 0 s arms the flag, a press at 1.5 s
			// exits, and a press at 2.5 s only arms it again.
			String data = readFile("index.html");
			web1.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
			if (doubleBackToExitPressedOnce) {
				super.onBackPressed();
			} else {
				doubleBackToExitPressedOnce = true;
				Handler handler = new Handler();
				handler.postDelayed(new ExitResetRunnable(), 2000);
			}
		}

		public String downloader(String urlString, String dest){
			return "";
		}

		@Override
		protected void onCreate(Bundle savedInstanceState){
			ADRTLogCatReader.onContext(this, "com.aide.ui");
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);

			// The progress bar starts hidden; the WebViewClient subclass shows it when a page
			// starts and hides it when the page finishes.
			pbar = (ProgressBar) findViewById(R.id.progressBar1);
			pbar.setVisibility(View.GONE);
			web1 = (WebView) findViewById(R.id.webView1);
			web1.getSettings().setAppCacheEnabled(true);
			web1.getSettings().setJavaScriptEnabled(true);
			web1.getSettings().setAllowFileAccess(true);
			web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			web1.getSettings().setSupportMultipleWindows(true);
			web1.getSettings().setBuiltInZoomControls(false);

			// The asset base URL makes relative links and resources in index.html resolve to files
			// under assets.
			String data = readFile("index.html");
			web1.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);

			// Build SDK Marshmallow and above

			if (Build.VERSION.SDK_INT >= 23) {
				// The runtime permission check exists only from API 23; earlier versions grant
				// manifest permissions at install.
				int hasWriteStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
				requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},1);
				}
			}

			adView = new AdView(this,"BANNER_PLACEMENT_ID",AdSize.BANNER_HEIGHT_50);
			// Find the Ad Container
			RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.banner_container);
			// Add the ad view to your activity layout
			adContainer.addView(adView);
			// Request an ad
			adView.loadAd();
			// AdLinkClient decides where each tapped link goes from here on.
			web1.setWebViewClient(new AdLinkClient());
			}

			@Override
			protected void onDestroy() {
				// Releases the banner before the activity is torn down.
				adView.destroy();
				super.onDestroy();
			}


			public String readFile(String readfile) {
				// Fallback text returned when the asset can't be opened or read; the literal
				// removal below still runs on it.
				String content = "No Data";
				try {
					AssetManager am = getAssets();
					InputStream is = am.open(readfile);
					// available() is taken as the full asset length and a single read() fills the
					// buffer; the bytes are then decoded with the platform default charset.
					int size = is.available();
					// Read the entire asset into a local byte buffer.
					byte[] buffer = new byte[size];
					is.read(buffer);
					is.close();
					// Convert the buffer into a string.
					content = new String(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Every occurrence of this fixed literal is removed from the text before it is
				// returned.
				content= content.replace("mlpnkobjivhucgy","");
				return content;
				}

			/**
			 * Shares the platform class name, so the subclasses below extend this class and
			 * inherit its progress bar and error toast.
			 */
			public class WebViewClient extends android.webkit.WebViewClient {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Any load error is reported as a missing network, whatever errorCode holds.
					Toast.makeText(MainActivity.this, "No Network Found !",Toast.LENGTH_SHORT).show();
					}
				public void onPageStarted(WebView view, String url, Bitmap favicon)
					{
					pbar.setVisibility(ProgressBar.VISIBLE); super.onPageStarted
									(view, url, favicon); }
					public void onPageFinished(WebView view, String url) {
						pbar.setVisibility(ProgressBar.GONE);
						super.onPageFinished(view, url);
						}
					}

			public class MyWebViewClient extends WebViewClient {
				public MyWebViewClient() {  }
				public boolean shuldOverrideKeyEvent(WebView view, KeyEvent event) {
					return true;
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning true cancels loads whose URL contains this text; all other URLs
					// load in the WebView.
					if (url.contains("google.co.in")) {
						return true;
					}
					return false;
				}
				}
			class SiteLinkClient extends WebViewClient {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Reapplies the settings from onCreate before each navigation.
					web1.getSettings().setAppCacheEnabled(true);
					web1.getSettings().setJavaScriptEnabled(true);
					web1.getSettings().setAllowFileAccess(true);
					web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					web1.getSettings().setSupportMultipleWindows(true);
					web1.getSettings().setBuiltInZoomControls(false);

					// Uses a plain prefix test, unlike AdLinkClient, which parses the scheme and
					// host.
					if (url.startsWith("https://status-links.example/")) {
						web1.loadUrl(url);
					} else {

						// Other links open in the sites activity, which receives the address under
						// the "url" extra.
						Intent intent1 = new Intent(MainActivity.this, sites.class);

						Bundle bundle1 = new Bundle();
						bundle1.putString("url", url);
						intent1.putExtras(bundle1);
						startActivity(intent1);
					}
					return true;
				}
			}

		class AdLinkClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			web1.getSettings().setAppCacheEnabled(true);
			web1.getSettings().setJavaScriptEnabled(true);
			web1.getSettings().setAllowFileAccess(true);
			web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			web1.getSettings().setSupportMultipleWindows(true);
			web1.getSettings().setBuiltInZoomControls(false);

			Uri uri = Uri.parse(url);
			if ("https".equals(uri.getScheme()) && "status-links.example".equalsIgnoreCase(uri.getHost())) {
				web1.loadUrl(url);
			} else {
				// Stays up until the interstitial loads, fails or is clicked.
				final ProgressDialog proDialog =  ProgressDialog.show(MainActivity.this, "Loading","Wait");
				final InterstitialAd interstitialAd = new InterstitialAd(MainActivity.this, "INTERSTITIAL_PLACEMENT_ID");

				interstitialAd.setAdListener(new InterstitialAdListener() {
					// Set by onAdClicked so that dismissing the ad afterwards does not open the
					// sites activity a second time.
					boolean clicked = false;

					@Override
					public void onInterstitialDismissed(Ad ad) {
						interstitialAd.destroy();

						Intent intent1 = new Intent(MainActivity.this, sites.class);
						Bundle bundle1 = new Bundle();
						bundle1.putString("url", url);
						intent1.putExtras(bundle1);
						// A dismissal without a click is where the link finally opens.
						if (!clicked) {
							startActivity(intent1);
						}
						proDialog.dismiss();
					}

					@Override
					public void onError(Ad ad, AdError adError) {
						// A failed ad load still opens the link, so the user is not left on the
						// dialog.
						interstitialAd.destroy();

						Intent intent1 = new Intent(MainActivity.this, sites.class);

						Bundle bundle1 = new Bundle();
						bundle1.putString("url", url);
						intent1.putExtras(bundle1);
						startActivity(intent1);
						proDialog.dismiss();
					}

					@Override
					public void onAdLoaded(Ad ad) {
						interstitialAd.show();
						proDialog.dismiss();
					}

					@Override
					public void onAdClicked(Ad ad) {

						proDialog.dismiss();
						clicked = true;

						Intent intent1 = new Intent(MainActivity.this, sites.class);
						Bundle bundle1 = new Bundle();
						bundle1.putString("url", url);
						intent1.putExtras(bundle1);
						startActivity(intent1);
						proDialog.dismiss();

					}

					@Override
					public void onInterstitialDisplayed(Ad ad) {
					}

					@Override
					public void onLoggingImpression(Ad ad) {
					}
				});

				interstitialAd.loadAd();
			}
			// Always true, so the WebView never loads the tapped URL on its own; the branches
			// above handle it.
			return true;
		}
	}
	/**
	 * Posted from onBackPressed to close the two-second double-press window.
	 */
	private class ExitResetRunnable implements Runnable {
		@Override
		public void run() {
			doubleBackToExitPressedOnce = false;
		}
	}
}
