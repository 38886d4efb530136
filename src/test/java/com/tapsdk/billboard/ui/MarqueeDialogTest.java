/*
 * Shows MarqueeDialog with a hand-built static config and reads back the window gravity, the
 * window width and the container margins to check the placement rules. It also drives
 * MarqueeTextView frame by frame to check its repeat and finish behaviour. All sizes are scaled by
 * rate, the long side of the screen over 812.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The placement rules of the banner and the scroll rules of its text, with the dialog shown as
 * MarqueeManager shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarqueeDialogTest {
    private Activity activity;
    private int width;
    private int height;
    private float rate;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // For example, a 320 by 470 screen gives a rate of 470 / 812, about 0.579.
        rate = Math.max(width, height) / 812f;
    }

    private static UnreadDetail detail(String text) {
        UnreadDetail detail = new UnreadDetail();
        detail.content = text;
        return detail;
    }

    /** Shows a banner in portrait with the given placement; density is 1, so dp are px. */
    private MarqueeDialog show(String position, int scrollWidth, int marginX, int marginY) {
        MarqueeConfig.ScreenConfig screen = new MarqueeConfig.ScreenConfig();
        screen.position = position;
        screen.screenWidthType = "fixed";
        screen.scrollWidth = scrollWidth;
        screen.positionMarginX = marginX;
        screen.positionMarginY = marginY;
        MarqueeConfig config = new MarqueeConfig();
        config.backgroundColor = "#336699";
        config.textColor = "#FFFFFF";
        config.useSystemFont = true;
        config.repeatCount = 1;
        config.vertical = config.horizontal = screen;
        // The config is static, so it is set before the dialog is added, and it carries over to
        // every later dialog as well.
        MarqueeDialog.setMarqueeConfig(config);
        MarqueeDialog dialog = new MarqueeDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", detail("Hello"));
        dialog.setArguments(bundle);
        activity.getFragmentManager().beginTransaction().add(dialog, "MarqueeDialog").commitAllowingStateLoss();
        // Runs the pending fragment transaction, so getDialog() is not null when this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** Gravity, window width, then the container's left, right, top and bottom margins. */
    private static List<Integer> placement(MarqueeDialog dialog) {
        WindowManager.LayoutParams params = dialog.getDialog().getWindow().getAttributes();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)
                dialog.getDialog().findViewById(R.id.ll_marquee_container).getLayoutParams();
        return Arrays.asList(params.gravity, params.width,
                margins.leftMargin, margins.rightMargin, margins.topMargin, margins.bottomMargin);
    }

    @Test
    public void placementFollowsPositionWidthAndMarginRules() {
        // Too wide a banner is clamped to 520 before scaling; when the side margin would push the
        // window past the screen, the window takes the screen width and the margin what is left.
        int clamped = (int) (rate * 520);
        // On a 320 by 470 screen, 1000 is clamped to 520 and scaled to (int) (0.579 * 520) = 300.
        // 300 plus the 40 margin is more than 320, so the window takes 320 and the right margin
        // gets the remaining 20.
        assertEquals(Arrays.asList(Gravity.TOP | Gravity.END, width, 0, width - clamped, 0, 0),
                placement(show("topRight", 1000, 40, 0)));
        // Too narrow a banner is raised to 120; a vertical margin leaves 50 dp for the content.
        assertEquals(Arrays.asList(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, (int) (rate * 120), 0, 0, 0, height - 50),
                placement(show("bottom", 50, 0, 5000)));
        // A position the dialog does not know puts it bottom right.
        assertEquals(Gravity.BOTTOM | Gravity.END, (int) placement(show("middle", 200, 0, 0)).get(0));
    }

    @Test
    public void textScrollsItsRepeatCountThenReportsOnceAndStays() {
        MarqueeTextView view = new MarqueeTextView(activity);
        final int[] finished = {0};
        view.setScrollStateChangeListener(() -> finished[0]++);
        // The text is set to scroll two rounds.
        view.setRichText(detail("Hello"), null, null, 2, "#FFFFFF");
        // 100 is the start position; after the run ends, the text rests at scrollX -100.
        view.resetScroll(100);
        view.startScroll();
        int restarts = 0;
        int last = view.getScrollX();
        // Steps at most 2000 frames of 16 ms, about 32 seconds of looper time, and stops as soon
        // as the end is reported.
        for (int frame = 0; frame < 2000 && finished[0] == 0; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Scrolling only raises scrollX, so any drop means the text jumped back to its start.
            restarts += view.getScrollX() < last ? 1 : 0;
            last = view.getScrollX();
        }
        // Back to the right edge after the first round, and again when the second ends.
        assertEquals(2, restarts);
        assertEquals(1, finished[0]);
        // Starting again after the end neither reports again nor moves the text from its start
        // position.
        view.startScroll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, finished[0]);
        assertEquals(-100, view.getScrollX());
    }
}
