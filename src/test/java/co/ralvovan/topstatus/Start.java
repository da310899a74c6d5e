/*
 * Builds MainActivity through full Robolectric setup, the same way MainActivityTest does, and
 * prints the base URL and HTML its web1 view was given. It asserts nothing, so it fails only if
 * startup itself throws.
 */
package co.ralvovan.topstatus;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric and prints the home page it loaded: mvn test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        DynamicLoaderFactory.setFallbackMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView.LoadDataWithBaseURL home = shadowOf(activity.web1).getLastLoadDataWithBaseURL();
        System.out.println("Home screen loaded from " + home.baseUrl + ":\n" + home.data);
    }
}
