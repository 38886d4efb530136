/*
 * Shows a marquee strip as a floating, click-through dialog window over the host activity.
 * onCreateView inflates the layout, reads the detail from the arguments and paints a faded
 * background. The first onStart picks the landscape or portrait screen settings from the shared
 * static config, sizes and places the window through configPosition, and hands the text to
 * MarqueeTextView before starting its scroll. Later starts and stops only resume or pause
 * scrolling and report foreground or background to the registered listener. A change of
 * orientation reruns the layout, and resetMarqueData swaps the text while the dialog is showing.
 * setMarqueeConfig must be called before the dialog starts, since onStart reads the static config
 * directly.
 */
package com.tapsdk.billboard.ui;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.constants.Constants;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadDetail;
import com.tds.common.utils.UIUtils;

public class MarqueeDialog extends DialogFragment {
    /**
     * Width bounds are in config units and are scaled later by configWidth; CONTENT_MIN_HEIGHT is
     * in dp and caps the vertical margin.
     */
    private final int WINDOW_MIN_WIDTH = 120;
    private final int WINDOW_MAX_WIDTH = 520;
    private final int CONTENT_MIN_HEIGHT = 50;
    /**
     * Static and shared by every instance; it is set through setMarqueeConfig and read in onStart,
     * onConfigurationChanged and resetMarqueData.
     */
    private static MarqueeConfig marqueeConfig;
    private UnreadDetail content;
    private MarqueeTextView marqueeTextView;
    private ViewGroup container;
    /**
     * Set after the first onStart, so layout and text are applied once; later onStart calls only
     * restart the scroll.
     */
    private boolean hasInitConfigAndData = false;
    /**
     * Holds a listener given before the view exists, so it can be attached in onStart.
     */
    private MarqueeTextView.ScrollStateChangeListener listener;
    private DialogShowStateListener dialogShowStateListener;
    /**
     * Last orientation laid out; onConfigurationChanged compares against it, so a change that
     * keeps the orientation skips relayout.
     */
    private int currentOrientation;

    /**
     * Sizes and places the window for one screen setting. The horizontal margin is added to the
     * window width and then moved to the side the position names, and the vertical margin goes to
     * the top or the bottom. The text width left after padding and margin is passed to the text
     * view, which restarts scrolling at that width.
     */
    private void configPosition(MarqueeConfig.ScreenConfig screenConfig) {
        WindowManager.LayoutParams params = configWindowPosition(screenConfig);

        int width;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        int rightMargin = 0;
        int leftMargin = 0;
        int topMargin = 0;
        int bottomMargin = 0;
        int extraWidth = 0;
        //是否全屏
        if (screenConfig.screenWidthType.equals("fill")) {
            // A "fill" type ignores scrollWidth and takes the widest clamped width, with no side
            // margin.
            width = configWidth(-1);
            extraWidth = rightMargin = leftMargin = 0;
        } else {
            width = configWidth(screenConfig.scrollWidth);
            // Example: width 800 px, margin 40 px and window 1000 px give width 840; with a window
            // of 820 px the margin shrinks to 20 and the width becomes 820, so the window never
            // passes the screen width.
            if (screenConfig.positionMarginX > 0) {
                rightMargin = UIUtils.dp2px(getActivity(), screenConfig.positionMarginX);
                if (width + rightMargin > UIUtils.getWindowWidth(getActivity())) {
                    rightMargin = UIUtils.getWindowWidth(getActivity()) - width;
                    width = UIUtils.getWindowWidth(getActivity());
                } else {
                    width = width + rightMargin;
                }
                // The margin sits inside the window on the side the position names, and extraWidth
                // remembers it so the text width can leave it out.
                if (screenConfig.position.contains("Right")) {
                    extraWidth = rightMargin;
                    leftMargin = 0;
                } else {
                    extraWidth = leftMargin = rightMargin;
                    rightMargin = 0;
                }
            }
        }
        marginLayoutParams.rightMargin = rightMargin;
        marginLayoutParams.leftMargin = leftMargin;

        if (screenConfig.positionMarginY > 0) {
            final int marginY = UIUtils.dp2px(getActivity(), screenConfig.positionMarginY);
            final int minHeight = UIUtils.dp2px(getActivity(), CONTENT_MIN_HEIGHT);
            // Capped so that at least CONTENT_MIN_HEIGHT dp of screen height is left for the
            // content.
            topMargin = Math.min(marginY, UIUtils.getWindowHeight(getActivity()) - minHeight);
            // Only one of the top or bottom margins is kept, matching the vertical edge the window
            // is placed against.
            if (screenConfig.position.contains("bottom")) {
                bottomMargin = topMargin;
                topMargin = 0;
            } else {
                bottomMargin = 0;
            }
        }

        marginLayoutParams.bottomMargin = bottomMargin;
        marginLayoutParams.topMargin = topMargin;
        container.setLayoutParams(marginLayoutParams);
        int horizontalPadding = UIUtils.dp2px(getActivity(), screenConfig.horizontalMargin);
        int verticalPadding = UIUtils.dp2px(getActivity(), screenConfig.verticalMargin);
        container.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        params.width = width;
        params.dimAmount = 0f;
        // Assigning flags replaces every flag already in the attributes, so the flags added below
        // must come after this line.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        getDialog().getWindow().setAttributes(params);
        // 背景透明
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // 窗口背景透明
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Removes 20 dp plus the side margin; e.g. width 840 px, 20 dp = 40 px and margin 40 px
        // leave 760 px for text.
        int textWidth = width - UIUtils.dp2px(getActivity(), 20) - extraWidth;
        marqueeTextView.setWidth(textWidth);
        //不可外触屏幕取消
        getDialog().setCanceledOnTouchOutside(false);
        // 禁止取消
        getDialog().setCancelable(false);
        // Together with FLAG_NOT_TOUCHABLE below, this lets touches pass through the strip to the
        // activity beneath.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        //点击穿透
        getDialog().getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        setFullScreen(getDialog().getWindow());
        // Called last so that scrolling restarts from the final text width.
        marqueeTextView.resetScroll(textWidth);
    }

    /**
     * Clamps a requested width to 120..520, using 520 when it is negative, then scales it by the
     * screen's long side over 812 and caps it at the window width. Example: a long side of 1624 px
     * gives rate 2, so a request of 600 becomes 520, then 1040, then min(1040, window width).
     */
    private int configWidth(int scrollWidth) {
        final float windowLength = UIUtils.getWindowLongLength(getActivity());
        final float rate = 1f * windowLength / 812;
        if (scrollWidth >= 0) {
            if (scrollWidth < WINDOW_MIN_WIDTH) {
                scrollWidth = WINDOW_MIN_WIDTH;
            } else if (scrollWidth > WINDOW_MAX_WIDTH) {
                scrollWidth = WINDOW_MAX_WIDTH;
            }
        } else {
            scrollWidth = WINDOW_MAX_WIDTH;
        }
        scrollWidth = (int) (rate * scrollWidth);
        return Math.min(UIUtils.getWindowWidth(getActivity()), scrollWidth);
    }

    /**
     * Puts a two-digit hex alpha after the '#' of the configured background color; e.g. "#336699"
     * with "80" parses as "#80336699", about half opacity. A null alpha parses the color as given.
     */
    private int getColor(String alpha) {
        String backgroundColor = marqueeConfig.backgroundColor;
        if (alpha == null)
            return Color.parseColor(backgroundColor);
        return Color.parseColor(backgroundColor.replace("#", "#"+alpha));
    }

    /**
     * Maps the position string to window gravity; any value that matches none of the five listed
     * constants falls to bottom-right.
     */
    private WindowManager.LayoutParams configWindowPosition(MarqueeConfig.ScreenConfig screenConfig) {
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        String position = screenConfig.position;
        if (position.equals(Constants.MarqueePosition.TOP.value)) {
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (position.equals(Constants.MarqueePosition.TOP_LEFT.value)) {
            params.gravity = Gravity.TOP | Gravity.START;
        } else if (position.equals(Constants.MarqueePosition.TOP_RIGHT.value)) {
            params.gravity = Gravity.TOP | Gravity.END;
        } else if (position.equals(Constants.MarqueePosition.BOTTOM.value)) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (position.equals(Constants.MarqueePosition.BOTTOM_LEFT.value)) {
            params.gravity = Gravity.BOTTOM | Gravity.START;
        } else {
            params.gravity = Gravity.BOTTOM | Gravity.END;
        }
        return params;
    }

    /**
     * A missing bundle leaves content null, and that null is then passed on to setRichText.
     */
    private void parseArgument(Bundle bundle) {
        if (bundle == null)
            return;
        content = (UnreadDetail) bundle.getSerializable("detail");
    }

    /**
     * Builds a three-layer background: a left fade from clear to half-opaque, a solid half-opaque
     * middle inset by the fade width on both sides, and a right fade back to clear, each fade 30.3
     * dp wide.
     */
    private void setContentBackground() {
        final int widthOverlapping = UIUtils.dp2px(getActivity(), 30.3f);
        GradientDrawable left = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("00"), getColor("80")});
        left.setSize(widthOverlapping, -1);
        GradientDrawable right = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{getColor("80"), getColor("00")});
        right.setSize(widthOverlapping, -1);
        GradientDrawable center = new GradientDrawable();
        center.setColor(getColor("80"));
        LayerDrawable ld = new LayerDrawable(new Drawable[]{left, center, right});
        // Layer gravity exists only from API 23; below that level the fades are not pinned to the
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ld.setLayerGravity(0, Gravity.START);
            ld.setLayerGravity(2, Gravity.END);
        }
        ld.setLayerInset(1, widthOverlapping, 0, widthOverlapping, 0);
        container.setBackground(ld);
    }


    /**
     * Hides the status and navigation bars for the dialog window; the system UI flags are ORed
     * onto those already set rather than replacing them.
     */
    private void setFullScreen(Window window) {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // From API 28 the layout also extends as if the status bar were hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    public static void setMarqueeConfig(MarqueeConfig marqueeConfig) {
        MarqueeDialog.marqueeConfig = marqueeConfig;
    }

    /**
     * Detaches all listeners before dismissing, so no scroll or show-state callback reaches the
     * manager afterwards; dismissAllowingStateLoss lets this run even after the activity has saved
     * its state.
     */
    public void clearAndDismiss() {
        marqueeTextView.setScrollStateChangeListener(null);
        listener = null;
        dialogShowStateListener = null;
        this.dismissAllowingStateLoss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a change of orientation triggers relayout, choosing the horizontal config for
        // landscape and the vertical one otherwise.
        if (newConfig.orientation != currentOrientation) {
            currentOrientation = newConfig.orientation;
            MarqueeConfig.ScreenConfig config = currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                    ? marqueeConfig.horizontal : marqueeConfig.vertical;
            configPosition(config);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container parameter is the dialog's parent, while the field of the same name is the
        // inner marquee container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.billboard_marquee_dialog, container, false);
        this.container = view.findViewById(R.id.ll_marquee_container);
        marqueeTextView = view.findViewById(R.id.mtv_marquee);
        // Arguments are read here, so content is ready before the first onStart uses it.
        parseArgument(getArguments());
        setContentBackground();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start does the full setup and reads the static config directly, so it must
        // already be set.
        if (!hasInitConfigAndData) {
            currentOrientation = getResources().getConfiguration().orientation;
            MarqueeConfig.ScreenConfig config = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                    ? marqueeConfig.horizontal : marqueeConfig.vertical;
            configPosition(config);
            if (listener != null) {
                marqueeTextView.setScrollStateChangeListener(listener);
            }
            String fontUrl = marqueeConfig.useSystemFont ? null : marqueeConfig.customFont;
            marqueeTextView.setRichText(content, marqueeConfig.iconUrl, fontUrl, marqueeConfig.repeatCount, marqueeConfig.textColor);
            hasInitConfigAndData = true;
        }
        // Scrolling restarts on every start and stops in onStop, and the listener learns of each
        // change so the manager can skip fetches while the dialog is hidden.
        marqueeTextView.startScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterForeground();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        marqueeTextView.stopScroll();
        if (dialogShowStateListener != null) {
            dialogShowStateListener.onEnterBackground();
        }
    }

    public void registerShowStateListener(DialogShowStateListener showStateListener) {
        this.dialogShowStateListener = showStateListener;
    }

    /**
     * Ignored before the view exists or while the dialog is hidden; otherwise it replaces the text
     * and restarts scrolling.
     */
    public void resetMarqueData(UnreadDetail content) {
        if (marqueeTextView == null || !getDialog().isShowing()) {
            return;
        }
        this.content = content;
        String fontUrl = marqueeConfig.useSystemFont ? null : marqueeConfig.customFont;
        marqueeTextView.setRichText(this.content, marqueeConfig.iconUrl, fontUrl, marqueeConfig.repeatCount, marqueeConfig.textColor);
        marqueeTextView.startScroll();
    }

    /**
     * Before onCreateView the text view is null, so the listener is stored and attached in
     * onStart.
     */
    public void setScrollStateChangeListener(MarqueeTextView.ScrollStateChangeListener listener) {
        if (marqueeTextView != null) {
            marqueeTextView.setScrollStateChangeListener(listener);
        } else {
            this.listener = listener;
        }
    }

    /**
     * Implemented by MarqueeManager to track whether the dialog is in the foreground.
     */
    interface DialogShowStateListener {
        void onEnterBackground();

        void onEnterForeground();
    }
}
