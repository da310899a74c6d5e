/*
 * Drives MainActivity through Robolectric. Each test builds a fresh activity, takes the
 * WebViewClient installed on its web1 view, and then calls that client's callbacks or
 * onBackPressed directly. It checks what the WebView was asked to load, which activity was
 * started, which dialog or toast appeared, and whether pbar is shown. The expected home page is
 * the index.html asset read through the activity's own readFile, so the comparison follows
 * whatever asset is packaged.
 */
package co.ralvovan.topstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.facebook.ads.AdView;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void setUp() {
        // This must run before the activity is built, because the banner AdView is created during
        // setup.
        DynamicLoaderFactory.setFallbackMode(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.web1).getWebViewClient();
        // Clearing these means later getNextStartedActivity checks see only intents the test
        // itself causes.
        shadowOf(activity).clearNextStartedActivities(); // the storage permission requests
    }

    private String homeHtml() {
        return activity.readFile("index.html");
    }

    @Test
    public void launchLoadsHomePageAndBanner() {
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(activity.web1).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", load.baseUrl);
        assertEquals(homeHtml(), load.data);
        assertTrue(load.data.contains("https://status-links.example/"));
        assertEquals(View.GONE, activity.pbar.getVisibility());
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void statusLinkLoadsInSameWebViewOnlyOverHttps() {
        String url = "https://status-links.example/love.html";
        assertTrue(client.shouldOverrideUrlLoading(activity.web1, url));
        assertEquals(url, shadowOf(activity.web1).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An http link to the same host is not loaded: the last loaded URL stays the https one, so
        // only https status links open in place.
        client.shouldOverrideUrlLoading(activity.web1, "http://status-links.example/funny.html");
        assertEquals(url, shadowOf(activity.web1).getLastLoadedUrl());
    }

    @Test
    public void otherLinkOpensSitesAfterInterstitial() {
        String url = "https://videoshare.example/";
        assertTrue(client.shouldOverrideUrlLoading(activity.web1, url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The sites activity starts only once the main looper runs on. One second of fake time is
        // enough to start it and to close the interstitial dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(sites.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        // On a non-home page, the first back press reloads the home HTML instead of leaving. A
        // second press within two seconds finishes the activity.
        activity.web1.loadUrl("http://status-links.example/love.html");
        activity.onBackPressed();
        assertEquals(homeHtml(), shadowOf(activity.web1).getLastLoadDataWithBaseURL().data);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackIsForgottenAfterTwoSeconds() {
        activity.onBackPressed();
        // Advancing the looper by exactly 2000 ms is enough for the first press to be forgotten,
        // so the next press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageEventsToggleProgressAndToastErrors() {
        client.onPageStarted(activity.web1, "http://status-links.example/love.html", null);
        assertEquals(View.VISIBLE, activity.pbar.getVisibility());
        client.onPageFinished(activity.web1, "http://status-links.example/love.html");
        assertEquals(View.GONE, activity.pbar.getVisibility());
        // -2 is WebViewClient.ERROR_HOST_LOOKUP, which the activity reports with a toast.
        client.onReceivedError(activity.web1, -2, "host lookup", "http://status-links.example/");
        assertEquals("No Network Found !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readFileGivesAssetTextOrNoData() {
        assertTrue(activity.readFile("index.html").startsWith("<!DOCTYPE html>"));
        assertEquals("No Data", activity.readFile("missing.html"));
    }
}
