/*
 * Builds UpdateNoticeLayout against a local update server and checks whether the ad overlay is
 * added to the window manager. Each run first edits one value of the server's data: the package
 * config gsp, or the version entry for game 1001 and this app's package. It then creates the
 * layout, replaces its two URLs with the local server's, and waits for the flow to finish. The
 * tests check the overlay's two children, ad and close button, for what they show and what a tap
 * does.
 */
package update;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.gngx.io.interfac.Params;
import com.tapsdk.billboard.ui.Await;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.server.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update notice as a game creates it, against the update server replacement, whose data file
 * offers game 1001 a version above the app's (versionCode 1 in the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateNoticeLayoutTest {
    private Activity activity;

    /**
     * Edits the server's data before the layout makes its first request.
     */
    interface Change {
        void apply(JSONObject gsp, JSONObject version) throws Exception;
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<View> windows() {
        // The window manager's view list is how the tests tell whether the overlay was shown.
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** Creates the layout against a server whose data is changed first; waits for the flow to end. */
    private UpdateNoticeLayout run(Change change) throws Exception {
        // Set on every run, because one of the refusals changes it to 9999.
        Params.gameId = "1001";
        UpdateServer server = new UpdateServer(UpdateServer.DATA_FILE, 0);
        try {
            change.apply(server.data.getJSONObject("gsp"),
                    server.data.getJSONObject("games").getJSONObject("1001").getJSONObject(activity.getPackageName()));
            final UpdateNoticeLayout layout = new UpdateNoticeLayout(activity);
            // The built-in addresses are fetched over TLS only
            assertTrue(layout.checkPkgUrl.startsWith("https://") && layout.versionUrl.startsWith("https://"));
            layout.checkPkgUrl = server.url() + "/v3/tj/gsp";
            layout.versionUrl = server.url() + "/v3/tj/gsgu";
            // openAdvUrl becomes non-null once the package config has been handled.
            Await.until("the package config", () -> layout.openAdvUrl != null);
            // Whatever follows runs against this server in milliseconds.
            for (int i = 0; i < 5; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return layout;
        } finally {
            server.stop();
        }
    }

    @Test
    public void newerVersionShowsTheAdOverlayAndTheCloseButtonUnlessForced() throws Exception {
        UpdateNoticeLayout layout = run((gsp, version) -> { });
        assertTrue(windows().contains(layout));
        ImageView ad = (ImageView) layout.getChildAt(0);
        // The ad image served for the test is 240 px wide.
        assertEquals(240, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());

        // Update type 1 keeps the overlay but hides the close button.
        UpdateNoticeLayout forced = run((gsp, version) -> version.put("pjsdk_update_type", 1));
        assertTrue(windows().contains(forced));
        assertEquals(View.GONE, forced.getChildAt(1).getVisibility());
    }

    @Test
    public void nothingShowsWhenTheConfigOrTheVersionSaysNo() throws Exception {
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        // Chooses an hour window that does not contain the current time: before noon, 13:00-14:00;
        // otherwise, 01:00-02:00.
        final String window = now.compareTo("12:00") < 0 ? "13:00-14:00" : "01:00-02:00";
        final String filesDir = activity.getFilesDir().getName();
        // Each entry changes one value from the passing case, and each is expected to keep the
        // overlay off; the index in the failure message tells which one failed.
        Change[] refusals = {
                (gsp, version) -> gsp.put("force_update", "0"),
                (gsp, version) -> gsp.put("force_date_time", "2000-01-01~2000-01-02"),
                (gsp, version) -> gsp.put("force_hour_time", window),
                (gsp, version) -> gsp.put("frame_pkg", new JSONArray().put(filesDir)),
                (gsp, version) -> version.put("versionCode", 1),
                (gsp, version) -> version.put("pjsdk_update_type", 3),
                (gsp, version) -> Params.gameId = "9999",
                // Last, as the package stays installed.
                (gsp, version) -> {
                    PackageInfo switcher = new PackageInfo();
                    // Installs the first package listed under sw_pkg.
                    switcher.packageName = gsp.getJSONArray("sw_pkg").getString(0);
                    shadowOf(activity.getPackageManager()).installPackage(switcher);
                },
        };
        for (int i = 0; i < refusals.length; i++) {
            UpdateNoticeLayout layout = run(refusals[i]);
            // Each run creates a new layout, so this checks only this run's overlay, even if
            // earlier ones are still listed.
            assertFalse("refusal " + i, windows().contains(layout));
        }
    }

    @Test
    public void tappingTheAdOpensTheUpdatePage() throws Exception {
        UpdateNoticeLayout layout = run((gsp, version) -> { });
        // Child 0 is the ad; the tap is expected to open the update page from the server data.
        layout.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/game/1001/update", opened.getDataString());
    }

    @Test
    public void tappingCloseRemovesTheOverlay() throws Exception {
        UpdateNoticeLayout layout = run((gsp, version) -> { });
        assertTrue(windows().contains(layout));
        // Child 1 is the close button.
        layout.getChildAt(1).performClick();
        assertFalse(windows().contains(layout));
    }
}
