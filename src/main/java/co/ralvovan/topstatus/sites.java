/*
 * Hosts a WebView that shows a page named by the launching intent and turns specially marked links
 * into actions. Ordinary links load in the same WebView. Links carrying the download marker either
 * start a DownloadFile task, which saves the target as an .mp4 under external storage and then
 * hands it to another app with ACTION_SEND, or pass the link on to a separate downloader app. The
 * inner WebViewClient class shadows the platform class, so both link-handling clients also inherit
 * its progress-bar toggling and its network-error page. The download's byte count, kept in the
 * "appytwhatsapp" preferences, is the shared key that lets the task, its result step and the
 * cancel button find the same file.
 */
package co.ralvovan.topstatus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class sites extends Activity {
    /**
     * The single WebView that every client class here reconfigures and navigates, instead of using
     * the view passed to its callbacks.
     */
    WebView web1;
    ProgressBar pbar;
    /**
     * Created anew in each DownloadFile.onPreExecute and then used by that task's progress, result
     * and cancel steps.
     */
    ProgressDialog mProgressDialog;
    com.facebook.ads.AdView adView;
    /**
     * One request code is shared by every permission request in this activity.
     */
    public static final int RequestPermissionCode=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        adrt.ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        pbar = (ProgressBar) findViewById(R.id.progressBar1);
        // Stays hidden until the first onPageStarted from the inherited client shows it.
        pbar.setVisibility(View.GONE);

        // The banner is owned by this activity and released in onDestroy.
        adView = new com.facebook.ads.AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);

        RelativeLayout adContainer = (RelativeLayout)findViewById(R.id.banner_container);

        adContainer.addView(adView);

        adView.loadAd();
 
        // Runtime permission checks exist only from API 23, so older devices skip this block.
        if (Build.VERSION.SDK_INT >= 23) {

            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){

                // Two separate requests go out under the same code, write storage first and then
                // read storage. Both are asked only when read access is missing.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},RequestPermissionCode);
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},RequestPermissionCode);

            }}
        // The launching intent must carry a "url" string extra. If it has no extras at all, bb is
        // null and the next line throws.
        Bundle bb = getIntent().getExtras();
        String url=bb.getString("url");
        web1 = (WebView) findViewById(R.id.webView1);
        web1.getSettings().setAppCacheEnabled(true);
        web1.getSettings().setJavaScriptEnabled(true);
        web1.getSettings().setAllowFileAccess(false);
        web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        web1.getSettings().setSupportMultipleWindows(true);
        web1.loadUrl(url);
        web1.setWebViewClient(new FastDownloadWebViewClient());
    }

    @Override
    protected void onDestroy() {
        // Frees the ad view built in onCreate before the activity itself is torn down.
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Link handler that knows only the slow download path. A link carrying the fast-server marker
     * is consumed here without any action.
     */
    class SiteWebViewClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
            if (!url.contains("audioswap_ajax")) {
            } else {
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Links with this marker leave the app and open in whatever activity handles
            // ACTION_VIEW for them.
            if(url.contains("launchbrowsernowsayinginfoo")){
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(browserIntent);
                return true;
            }
            
            if (Build.VERSION.SDK_INT < 23) {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            // Settings are reapplied on every intercepted navigation, so they hold for each page
            // loaded through web1.loadUrl below.
            web1.getSettings().setAppCacheEnabled(true);
            web1.getSettings().setJavaScriptEnabled(true);
            web1.getSettings().setAllowFileAccess(false);
            web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            web1.getSettings().setSupportMultipleWindows(true);
            web1.getSettings().setBuiltInZoomControls(true);

            // A marked download link is never loaded in the WebView. The method returns true for
            // every URL, so each navigation is taken over by this code.
            if(url.contains("downloadUsingSelectedServersByInfoo")){
                if(url.contains("downloadUsingSelectedServersByInfooSlowServer")){
                    new DownloadFile().execute(url).toString();
                }
            }
            else {
                web1.loadUrl(url);
            }
            return true;
        }

    }
    
    /**
     * The client actually installed in onCreate. It adds a fast-server path that passes the link
     * to a separate downloader app.
     */
    class FastDownloadWebViewClient extends WebViewClient {
    	@Override
        public void onLoadResource(WebView view, String url) {
            if (!url.contains("audioswap_ajax")) {
            } else {
            }
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if(url.contains("launchbrowsernowsayinginfoo")){
        		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        		startActivity(browserIntent);
        		return true;
        	}
        	if (Build.VERSION.SDK_INT < 23) {
                CookieManager.getInstance().setAcceptCookie(true);
            }
            web1.getSettings().setAppCacheEnabled(true);
            web1.getSettings().setJavaScriptEnabled(true);
            web1.getSettings().setAllowFileAccess(false);
            web1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            web1.getSettings().setSupportMultipleWindows(true);
            web1.getSettings().setBuiltInZoomControls(true);
            // Turns off long-press on the page, for example text selection or link menus.
            web1.setLongClickable(false);
            
            // The two inner checks are independent ifs. A URL containing both suffixes would start
            // the local download and also go to the fast path, while a URL with neither suffix is
            // consumed and nothing happens.
            if(url.contains("downloadUsingSelectedServersByInfoo")){
                if(url.contains("downloadUsingSelectedServersByInfooSlowServer")){
                    new DownloadFile().execute(url).toString();
                }
                if(url.contains("downloadUsingSelectedServersByInfooFastServer")){
                    if (appInstalledOrNot("in.infoo.fastdm")){
                    	
                        // Sends the URL as plain text, limited to the downloader's package,
                        // through a chooser titled "Share using".
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/*");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                            shareIntent.setPackage("in.infoo.fastdm");
                        startActivity(Intent.createChooser(shareIntent, "Share using"));
                    }
                    else{
                        // When the downloader is absent, a cancelable dialog offers to open its
                        // store page through InstallClickListener.
                        AlertDialog.Builder alertRn = new AlertDialog.Builder(sites.this);
                        alertRn.setTitle("Export Action..");
                        alertRn.setMessage("Install Status Manager to Download Fast Speed.\n\u095e\u093e\u0938\u094d\u091f \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0915\u0947 \u0932\u093f\u090f Status Manager \u0915\u094b install \u0915\u0940\u091c\u093f\u092f\u0947\u0964");
                        alertRn.setCancelable(true);
                        alertRn.setNegativeButton("Install Now", new InstallClickListener());
                        AlertDialog alert = alertRn.create();
                        alert.show();
                    }
                }
            }
        	
        	else {
        		web1.loadUrl(url);
            }
            return true;
        }
        class InstallClickListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A market: URI opens the store app. If no activity handles it, the web store page
                // is opened instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + "in.infoo.fastdm")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + "in.infoo.fastdm")));
                }
            }
        }
    }
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false. Any installed package maps to true.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
     
    public boolean checkPermission() 
    {
        // Returns true only when both write-storage and record-audio permissions are already
        // granted.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 =ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        return result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // Asks for both permissions in one system request under RequestPermissionCode.
        ActivityCompat.requestPermissions(sites.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, RequestPermissionCode);
    }
    public class MyWebViewClient extends WebViewClient {
        public boolean shuldOverrideKeyEvent(WebView view, KeyEvent event) {
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading any URL containing this host. Every
            // other URL returns false and loads normally.
            if (url.contains("google.co.in")) {
                return true;
            } else {
                return false;
            }
        }

        public MyWebViewClient() {}
    }
    /**
     * Shadows the platform WebViewClient by name, so the other client classes here that extend
     * WebViewClient pick up these page-start, page-finish and error hooks.
     */
    public class WebViewClient extends android.webkit.WebViewClient {
        /**
         * Uses the older four-argument error callback. It hides the spinner, replaces the page
         * with a message plus a link back to the failed URL, and shows a "No Network Found"
         * dialog.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pbar.setVisibility(View.GONE);
            AlertDialog.Builder dialog = new AlertDialog.Builder(sites.this);
            dialog.setMessage("No Network Found");
            dialog.setCancelable(true);
            // the URL is escaped before it goes into the HTML
            String safeUrl = failingUrl == null ? null : TextUtils.htmlEncode(failingUrl);
            web1.loadDataWithBaseURL("file:///android_asset/", "No Network Found Connect To Internet <a href='" + safeUrl + "'>" + safeUrl + "</a>", "text/html", "UTF-8", null);
            // AlertDialog buttons close the dialog on their own, so the empty listener is enough
            // for Cancel to dismiss it.
            dialog.setNegativeButton("Cancel", new CancelClickListener());
            dialog.create().show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        class EmptyClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {
            }
        }

        class CancelClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int id) {
            }
        }

        /**
         * Shows the spinner for each page load, and onPageFinished hides it again.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pbar.setVisibility(View.VISIBLE);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pbar.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on a String URL, reports Integer percentages, and returns null on success or the
     * exception's text on failure.
     */
    private class DownloadFile extends AsyncTask<String, Integer, String> {
        protected void onPreExecute() {
            super.onPreExecute();
            // mkdir creates a single level, so the parent folder is made before its child folder.
            File Dir = new File(Environment.getExternalStorageDirectory() + "/" + "vendor.example");
            if (!Dir.exists() && Dir.mkdir()) {
            }
            Dir = new File(Environment.getExternalStorageDirectory() + "/" + "vendor.example/videoshare.example");
            if (!Dir.exists() && Dir.mkdir()) {
            }
            // a length left by an earlier download must not name this one's file
            getApplicationContext().getSharedPreferences("appytwhatsapp", 0).edit().remove("fileLength").apply();
            mProgressDialog = new ProgressDialog(sites.this);
            mProgressDialog.setTitle("Exporting..");
            mProgressDialog.setMessage("Please Wait!");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Pushes the values 1, 2, ... to the bar during the first three seconds. The bar
            // therefore moves before the real percentage, which is only published once it passes
            // 2.
            new CountDownTimer(3000, 1000) {
                int ticks = 0;

                public void onTick(long millisUntilFinished) {
                    ticks++;
                    publishProgress(ticks);
                }

                public void onFinish() {
                }
            }.start();
            // Cancel stops the task and deletes the partial file through CancelExportListener.
            mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new CancelExportListener());
            mProgressDialog.show();
        }

        protected String doInBackground(String... f_url) {
            InputStream input = null;
            OutputStream output = null;
            try {
                // Only the first argument passed to execute is used.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                // This is a static setting, so it applies to every HttpURLConnection created
                // afterwards, not just this one.
                HttpURLConnection.setFollowRedirects(true);
                connection.connect();
                // getContentLength gives -1 when the server sends no length. That value then names
                // the file "-1.mp4" and makes every percentage negative, so none is published.
                int fileLength = connection.getContentLength();
                String Disk = Environment.getExternalStorageDirectory().getPath();
                input = new BufferedInputStream(url.openStream());
                String fname = "/vendor.example/videoshare.example/";
                // the file is named after its content length
                output = new FileOutputStream(Disk + fname + fileLength + ".mp4");
                SharedPreferences ssettings=getApplicationContext().getSharedPreferences("appytwhatsapp", 0);
                SharedPreferences.Editor editor=ssettings.edit();
                // The length is committed synchronously so that onPostExecute and the cancel
                // listeners can rebuild the same path. For example, 2000000 gives
                // .../videoshare.example/2000000.mp4.
                editor.putString("fileLength",fileLength+"");

                editor.commit();

                byte[] data = new byte[1024];
                long total = 0;
                while (true) {
                    int count = input.read(data);
                    // Cancellation ends the loop the same way end-of-stream does, closing both
                    // streams and returning null.
                    if (count != -1 && !isCancelled()) {
                        total += count;
                        // Example with fileLength 2,000,000: after 50 reads of 1024 bytes,
                        // 100*51200/2000000 = 2 and nothing is published. After 60 reads,
                        // 100*61440/2000000 = 3 and 3 is published. A length of 0 throws
                        // ArithmeticException here, which lands in the catch.
                        if ((int) (100 * total / fileLength) > 2) {
                            publishProgress((int) (100 * total / fileLength));
                        }
                        output.write(data, 0, count);
                    } else {
                        output.flush();
                        output.close();
                        input.close();
                        return null;
                    }
                }
            } catch (Exception e) {
                // Any failure, including a bad URL, I/O errors or division by zero, closes
                // whatever streams were opened and reports the error text as the result.
                e.printStackTrace();
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception closeError) {
                }
                return e.toString();
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Receives both the timer's early ticks and the real percentages, so the bar can step
            // back when real progress starts below the last tick.
            mProgressDialog.setProgress(progress[0]);
        }

        protected void onPostExecute(String result) {

            String Disk = Environment.getExternalStorageDirectory().getPath();
            SharedPreferences ssettings=getApplicationContext().getSharedPreferences("appytwhatsapp", 0);
            String flenght=ssettings.getString("fileLength","");
            // Success needs a null result and also a file at the stored-length path larger than
            // 100 bytes. A null result with a missing or tiny file only dismisses the dialog.
            if (result == null && new File(Disk + "/vendor.example/videoshare.example/"+flenght+".mp4").exists() && new File(Disk + "/vendor.example/videoshare.example/"+flenght+".mp4").length() > 100) {

                File file = new File(Disk + "/vendor.example/videoshare.example/"+flenght+".mp4");
                Uri uri = Uri.fromFile(file);
                // lets a file:// Uri be shared on API 24 and later
                if (Build.VERSION.SDK_INT >= 24) {
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());}

                // Shares the saved file as an attachment to one fixed package, with the grant flag
                // and a line of text naming the source site.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,"Download From : videoshare.example");
                shareIntent.setType("*/*");
                shareIntent.setPackage("com.whatsapp");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                startActivity(shareIntent);

            } else if (result != null) {
                Toast.makeText(sites.this, "Exporting Failed", Toast.LENGTH_LONG).show();
            }
            mProgressDialog.dismiss();
        }

        /**
         * Opens the downloader's store page, using the same market-then-web fallback as
         * InstallClickListener.
         */
        class OpenStoreClickListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + "in.infoo.fastdm")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + "in.infoo.fastdm")));
                }
            }
        }
        
        /**
         * AsyncTask skips onPostExecute once a task is cancelled, so this handler dismisses the
         * dialog itself. It then rebuilds the file path from the stored length and deletes any
         * partial file, showing that length as the ID.
         */
        class CancelExportListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
            	File myFile;
                String yourTextFile1;
                dialog.dismiss();
                DownloadFile.this.cancel(true);
                SharedPreferences ssettings=getApplicationContext().getSharedPreferences("appytwhatsapp", 0);
                String flenght=ssettings.getString("fileLength","");
                String yoourDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
    			yourTextFile1 = yoourDirectory + "/vendor.example/videoshare.example/"+flenght+".mp4";
    			myFile = new File(yourTextFile1);
                if (myFile.exists())
                {
                	Toast.makeText(sites.this, "Exporting Stopped. #ID "+flenght+"", Toast.LENGTH_LONG).show();
                	myFile.delete();
                }
                DownloadFile.this.cancel(true);
            }
        }
        
        /**
         * Performs the same stop-and-delete steps as CancelExportListener, using the same stored
         * length to find the file.
         */
        class SecondCancelExportListener implements DialogInterface.OnClickListener {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DownloadFile.this.cancel(true);
                SharedPreferences ssettings=getApplicationContext().getSharedPreferences("appytwhatsapp", 0);
                String flenght=ssettings.getString("fileLength","");
                String yoourDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "";
                String yourTextFile1 = yoourDirectory + "/vendor.example/videoshare.example/"+flenght+".mp4";
                File myFile = new File(yourTextFile1);
                if (myFile.exists())
                {
                	Toast.makeText(sites.this, "Exporting Stopped. #ID "+flenght+"", Toast.LENGTH_LONG).show();
                	myFile.delete();
                }
                DownloadFile.this.cancel(true);
            }
        }
    }
}
