/*
 * Checks the app's FileProvider setup under AUTHORITY. A file written into the
 * vendor.example/videoshare.example folder on external storage gets a content URI, and reading
 * that URI through the content resolver returns exactly the bytes written. A file placed directly
 * under external storage is refused with IllegalArgumentException, so only the configured folder
 * is exported.
 */
package co.ralvovan.topstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericFileProviderTest {
    private static final String AUTHORITY = "co.ralvovan.topstatus.provider";

    @Test
    public void servesDownloadsAndRefusesOtherFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the folder SitesTest saves downloads into. mkdirs is needed because Files.write
        // below throws if the parent folder does not exist.
        File folder = new File(Environment.getExternalStorageDirectory(), "vendor.example/videoshare.example");
        folder.mkdirs();
        File video = new File(folder, "42.mp4");
        byte[] bytes = "video bytes".getBytes("UTF-8");
        Files.write(video.toPath(), bytes);

        Uri uri = FileProvider.getUriForFile(app, AUTHORITY, video);
        assertEquals("content", uri.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        File other = new File(Environment.getExternalStorageDirectory(), "other.mp4");
        Files.write(other.toPath(), bytes);
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(app, AUTHORITY, other));
    }
}
