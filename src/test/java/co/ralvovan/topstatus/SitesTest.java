package co.ralvovan.topstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.facebook.ads.AdView;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {
    private static final String PAGE = "https://videoshare.example/videos";
    /**
     * This path and query are appended to a local server address. The query marker makes the
     * activity treat the link as a slow-server download that it fetches and saves itself.
     */
    private static final String SLOW = "/v.mp4?downloadUsingSelectedServersByInfooSlowServer";
    /**
     * The tests expect this fast-server link to be passed on by intent: to the installed manager
     * package, or through the install offer when that package is missing.
     */
    private static final String FAST = "https://videoshare.example/v.mp4?downloadUsingSelectedServersByInfooFastServer";

    private sites activity;
    private WebViewClient client;
    private HttpServer server;
    /**
     * A new test instance, and so a new closed latch, is created for each test. tearDown or the
     * test itself opens it so that a handler waiting in serve can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() {
        DynamicLoaderFactory.setFallbackMode(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), sites.class);
        intent.putExtra("url", PAGE);
        activity = Robolectric.buildActivity(sites.class, intent).setup().get();
        client = shadowOf(activity.web1).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities(); // the storage permission requests
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting before the server stops, so its worker thread does
        // not sit on the latch for the full ten seconds.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body on 127.0.0.1; after the first {@code sendFirst} bytes it waits for {@link #release}. */
    private String serve(byte[] body, int sendFirst) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets one handler block on the latch without stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Content-Length is the full body length, so the client knows the size before any
            // bytes arrive. When sendFirst equals body.length, the second write sends nothing.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, sendFirst);
                out.flush();
                // The wait is bounded at ten seconds, so a test that never opens the latch cannot
                // hang the handler thread forever.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, sendFirst, body.length - sendFirst);
            } catch (Exception ignored) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + SLOW;
    }

    /** Waits until every download on AsyncTask's serial executor has ended, then runs the main looper. */
    private static void awaitDownloads() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one after another, so this marker runs only after every
        // download queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Delivers what the downloads posted back to the main thread, such as the share intent and
        // the dialog dismissal that the tests check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File videoFolder() {
        return new File(Environment.getExternalStorageDirectory(), "vendor.example/videoshare.example");
    }

    @Test
    public void opensGivenPageWithBanner() {
        assertEquals(PAGE, shadowOf(activity.web1).getLastLoadedUrl());
        ViewGroup banner = activity.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void linksLoadInPlaceAndBrowserLinksOpenBrowser() {
        assertTrue(client.shouldOverrideUrlLoading(activity.web1, PAGE + "/2"));
        assertEquals(PAGE + "/2", shadowOf(activity.web1).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String external = PAGE + "?launchbrowsernowsayinginfoo";
        client.shouldOverrideUrlLoading(activity.web1, external);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(external), view.getData());
    }

    @Test
    public void slowServerDownloadSavesAndSharesFile() throws Exception {
        byte[] body = new byte[5000];
        // The fixed seed 7 gives repeatable random bytes, so a byte-for-byte compare catches any
        // corruption.
        new java.util.Random(7).nextBytes(body);
        String url = serve(body, body.length);
        client.shouldOverrideUrlLoading(activity.web1, url);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        awaitDownloads();
        File saved = new File(videoFolder(), "5000.mp4");
        assertArrayEquals(body, Files.readAllBytes(saved.toPath()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(Uri.fromFile(saved), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadSavesAndSharesNothing() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port with nothing listening, so the
        // download's connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        client.shouldOverrideUrlLoading(activity.web1, "http://127.0.0.1:" + port + SLOW);
        Dialog dialog = ShadowDialog.getLatestDialog();

        awaitDownloads();
        String[] files = videoFolder().list();
        // list() returns null when the folder was never created, which also counts as nothing
        // saved.
        assertEquals(0, files == null ? 0 : files.length);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(dialog.isShowing());

        // a chunked download whose connection drops after 3000 bytes
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 makes HttpServer use chunked encoding. Throwing after 3000 bytes ends the
            // exchange with no final chunk, so the client fails mid-read.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.getResponseBody().flush();
            throw new IOException("dropped");
        });
        server.start();
        client.shouldOverrideUrlLoading(activity.web1, "http://127.0.0.1:" + server.getAddress().getPort() + SLOW);
        awaitDownloads();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unlike the refused connection above, a failure mid-stream is expected to show the
        // failure toast as well as share nothing.
        assertEquals("Exporting Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelStopsExportAndDeletesPartialFile() throws Exception {
        byte[] body = new byte[10000];
        // The server sends 3000 of the 10000 bytes and then waits, leaving a partial file on disk
        // while the download is still running.
        client.shouldOverrideUrlLoading(activity.web1, serve(body, 3000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        File partial = new File(videoFolder(), "10000.mp4");
        // Polls in real time for up to ten seconds, because the download thread writes
        // independently of Robolectric's clock.
        long deadline = System.currentTimeMillis() + 10000;
        while (partial.length() < 3000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(3000, partial.length());

        // The negative button on the progress dialog cancels. Idling the looper lets the cancel
        // delete the partial file and show the toast, which uses the length 10000 as the ID.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(partial.exists());
        assertEquals("Exporting Stopped. #ID 10000", ShadowToast.getTextOfLatestToast());
        // Opening the latch lets the server send the rest. The file must still be absent once the
        // cancelled task ends, so the background work neither recreates nor shares it.
        release.countDown();
        awaitDownloads();
        assertFalse(partial.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelBeforeLengthIsKnownKeepsEarlierVideo() throws Exception {
        client.shouldOverrideUrlLoading(activity.web1, serve(new byte[5000], 5000));
        awaitDownloads();
        File earlier = new File(videoFolder(), "5000.mp4");
        assertTrue(earlier.exists());

        // With backlog 1 on loopback, the connection is accepted by the system but never answered,
        // so the download waits before any response headers and its length stays unknown.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.shouldOverrideUrlLoading(activity.web1, "http://127.0.0.1:" + silent.getLocalPort() + SLOW);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Cancelling at this point must leave 5000.mp4 from the earlier download in place,
            // because the new download has no length-based file name yet.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(earlier.exists());
        }
        // This call sits after the try block so the silent socket is closed before waiting for the
        // download to end.
        awaitDownloads();
        assertTrue(earlier.exists());
    }

    @Test
    public void fastServerSharesWithInstalledManager() {
        PackageInfo manager = new PackageInfo();
        manager.packageName = "in.infoo.fastdm";
        shadowOf(activity.getPackageManager()).installPackage(manager);
        client.shouldOverrideUrlLoading(activity.web1, FAST);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // With the manager installed, the link goes out as a chooser that wraps a share intent
        // aimed at that package and carries the URL as text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("in.infoo.fastdm", share.getPackage());
        assertEquals(FAST, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fastServerWithoutManagerOffersInstall() {
        client.shouldOverrideUrlLoading(activity.web1, FAST);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Export Action..", shadowOf(dialog).getTitle().toString());
        // The negative button here is the install choice, which opens the store page for the
        // manager package.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=in.infoo.fastdm"), market.getData());
    }

    @Test
    public void pageErrorShowsDialogAndEscapedErrorPage() {
        client.onPageStarted(activity.web1, PAGE, null);
        assertEquals(View.VISIBLE, activity.pbar.getVisibility());
        client.onPageFinished(activity.web1, PAGE);
        assertEquals(View.GONE, activity.pbar.getVisibility());

        client.onPageStarted(activity.web1, PAGE, null);
        // The failing URL contains <, >, & and single quotes, to check they are HTML-escaped
        // inside the single-quoted href of the error page.
        client.onReceivedError(activity.web1, -2, "host lookup", "https://videoshare.example/?a=<b>&c='d'");
        assertEquals(View.GONE, activity.pbar.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Network Found", shadowOf(dialog).getMessage().toString());
        String page = shadowOf(activity.web1).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<a href='https://videoshare.example/?a=&lt;b&gt;&amp;c=&#39;d&#39;'>"));
    }

    @Test
    public void checkPermissionNeedsStorageAndAudio() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission alone gives false; checkPermission needs both storage and audio
        // recording to be granted.
        assertFalse(activity.checkPermission());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(activity.checkPermission());
    }
}
