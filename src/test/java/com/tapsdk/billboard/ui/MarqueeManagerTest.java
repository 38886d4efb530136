/*
 * Runs the marquee from config through display and read reporting against a local billboard
 * server. The tests wait on the real network with Await and step the paused main looper by hand.
 * The MarqueeManager singleton lives for the whole process, so setUp clears its cached config
 * through reflection and points the static server URL at a new server. tearDown stops fetching
 * with hide and shuts the server down, so no banner or request carries over to the next test.
 * Helpers find the dialog by its fragment tag and read the log under the TapBillboard tag.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tds.common.entities.TapConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import stubs.server.BillboardServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The marquee as a game drives it: config, then startFetchMarqueeData, against the billboard
 * server replacement, whose data file has two messages for an android device.
 */
@RunWith(RobolectricTestRunner.class)
public class MarqueeManagerTest {
    private static final String DEVICE = "device-1";
    private static final String FIRST = "Double rewards all weekend!";
    private static final String SECOND = "Maintenance at 02:00 UTC";
    /**
     * The same instance in every test, which is why setUp has to reset what it holds.
     */
    private final MarqueeManager manager = MarqueeManager.getInstance();
    private BillboardServer server;
    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new BillboardServer(BillboardServer.DATA_FILE, 0);
        // serverUrl is static, so every request in this test goes to this server.
        BillboardDataModel.serverUrl = server.url();
        // The manager is one per process and keeps the config it fetched; each test starts afresh.
        Field config = MarqueeManager.class.getDeclaredField("marqueeConfig");
        config.setAccessible(true);
        config.set(manager, null);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // true also closes any banner still showing.
        manager.stopFetchMarqueeData(true);
        server.stop();
    }

    /**
     * The platform=android dimension is what picks the two messages in the data file.
     */
    private static TapConfig tapConfig(String token) {
        return new TapConfig("demo-client", token, new TapConfig.TapBillboardConfig(
                Collections.singleton(Pair.create("platform", "android"))));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapBillboard")) {
            // A substring match, so the text only has to appear somewhere in the logged message.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private MarqueeDialog dialog() {
        return (MarqueeDialog) activity.getFragmentManager().findFragmentByTag("MarqueeDialog");
    }

    private static boolean showing(MarqueeDialog dialog) {
        // Each link can still be null: the fragment may not be added yet, or its dialog may not be
        // created yet.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private static MarqueeTextView text(MarqueeDialog dialog) {
        return (MarqueeTextView) dialog.getDialog().findViewById(R.id.mtv_marquee);
    }

    private MarqueeDialog showBanner() throws Exception {
        manager.config(tapConfig("demo-token"), DEVICE);
        manager.startFetchMarqueeData(activity);
        // Waits in real time, since the config, ids and details all come from the server.
        Await.until("the banner", () -> showing(dialog()));
        return dialog();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void configFetchesTheStyleAndReportsFailures() throws Exception {
        manager.config(null, DEVICE);
        // A null config is only logged; nothing is fetched.
        assertTrue(logged("tapConfig is null"));
        manager.config(tapConfig("wrong-token"), DEVICE);
        // The wrong token is refused by the server, and the failure shows up only in the log.
        Await.until("the refused fetch", () -> logged("fetch marquee config fail unknown client or wrong token"));
        // The failure cached nothing, so the next config fetches again and warms the font.
        manager.config(tapConfig("demo-token"), DEVICE);
        Await.until("the custom font", () -> logged("preload billboard marquee font success"));
    }

    @Test
    public void startShowsTheFirstMessagePlacedAsConfiguredAndTracksIt() throws Exception {
        MarqueeDialog dialog = showBanner();
        assertEquals(FIRST, text(dialog).getText().toString().trim());
        assertEquals(Color.WHITE, text(dialog).getCurrentTextColor());
        // Portrait takes the vertical config: bottomLeft, 200 dp scaled by the long side over 812,
        // widened by its 12 dp side margin, 20 dp above the bottom.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int dp = (int) metrics.density;
        WindowManager.LayoutParams params = dialog.getDialog().getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM | Gravity.START, params.gravity);
        // For example, a 1624 px long side at density 2 gives (int) (2 * 200) = 400, plus 12 * 2 =
        // 424.
        assertEquals((int) (Math.max(metrics.widthPixels, metrics.heightPixels) / 812f * 200) + 12 * dp, params.width);
        // The window does not take touches, so taps pass through to the game beneath it.
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        ViewGroup container = (ViewGroup) dialog.getDialog().findViewById(R.id.ll_marquee_container);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        assertEquals(Arrays.asList(12 * dp, 0, 0, 20 * dp),
                Arrays.asList(margins.leftMargin, margins.rightMargin, margins.topMargin, margins.bottomMargin));
        assertTrue(container.getBackground() instanceof LayerDrawable);
        // The first tracked event arrives asynchronously, so the test polls the server for it.
        Await.until("the app_init event", () -> !server.events().isEmpty());
        assertEquals("app_init", server.events().get(0).getJSONObject("data").getString("action"));
    }

    @Test
    public void eachScrolledOutMessageIsRecordedReadAndTheLastClosesTheBanner() throws Exception {
        MarqueeDialog dialog = showBanner();
        List<String> shown = new ArrayList<>();
        Await.until("the banner to close", () -> {
            // Each poll moves the looper on 200 ms so the text keeps scrolling; a text is recorded
            // only when it differs from the last one recorded.
            idleFor(200);
            if (!showing(dialog)) {
                return true;
            }
            String text = text(dialog).getText().toString().trim();
            if (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1))) {
                shown.add(text);
            }
            return false;
        });
        assertEquals(Arrays.asList(FIRST, SECOND), shown);
        // The reads are reported asynchronously, one per message id, for this client and device;
        // the TreeSet ignores their order.
        Await.until("both reads", () -> server.reads("demo-client", DEVICE).size() == 2);
        assertEquals(new TreeSet<>(Arrays.asList(101, 102)), server.reads("demo-client", DEVICE));
    }

    @Test
    public void stopWithHideDropsABatchOnItsWayAndClosesTheBanner() throws Exception {
        manager.config(tapConfig("demo-token"), DEVICE);
        Await.until("the custom font", () -> logged("preload billboard marquee font success"));
        // Lets the last answers of the config fetch land, so the next one queued is the unread ids.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        manager.startFetchMarqueeData(activity);
        // The answer is queued but not yet run; the next idle runs it, which sends the detail
        // requests.
        Await.posted("the unread ids");
        shadowOf(Looper.getMainLooper()).idle();
        // Their details are now on their way.
        manager.stopFetchMarqueeData(true);
        // The sleep lets the detail answers arrive, and the idle runs them after the stop. No
        // dialog and no event means the batch was dropped.
        Thread.sleep(500);
        idleFor(1000);
        assertNull(dialog());
        assertTrue(server.events().isEmpty());

        MarqueeDialog dialog = showBanner();
        // Hiding closes a banner that is already showing, without any looper step.
        manager.stopFetchMarqueeData(true);
        assertFalse(showing(dialog));
    }

    @Test
    public void rotationRelaysTheBannerOutAndTheBackgroundPausesIt() throws Exception {
        // The game handles rotation itself, as its manifest declares.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        // With these flags declared, the activity is not recreated on rotation, so the same dialog
        // is laid out again.
        info.configChanges |= ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        MarqueeDialog dialog = showBanner();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        // Landscape takes the horizontal config: top, full width, 10 dp from the top.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams params = dialog.getDialog().getWindow().getAttributes();
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, params.gravity);
        // In landscape the width is the long side, so a width of 1624 gives min(1624, (int) (1624
        // / 812 * 520)) = 1040.
        assertEquals(Math.min(metrics.widthPixels, (int) (metrics.widthPixels / 812f * 520)), params.width);
        ViewGroup container = (ViewGroup) dialog.getDialog().findViewById(R.id.ll_marquee_container);
        assertEquals(10 * (int) metrics.density, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).topMargin);

        // Lets the text start moving, so a frozen position can be told apart from the start
        // position.
        idleFor(500);
        controller.pause().stop();
        int paused = text(dialog).getScrollX();
        idleFor(1000);
        // While the activity is stopped, scrollX stays where it was.
        assertEquals(paused, text(dialog).getScrollX());
        controller.start().resume();
        idleFor(500);
        assertNotEquals(paused, text(dialog).getScrollX());
    }
}
