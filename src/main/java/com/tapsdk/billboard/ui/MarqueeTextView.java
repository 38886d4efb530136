/*
 * Scrolls a single message from right to left by moving the view's scroll position, one frame
 * every 16 ms on the main looper. setRichText loads the text, colour, font and optional icon and
 * resets the round count. resetScroll sets the width the text enters from, while startScroll and
 * stopScroll start and pause the frame chain. The offset, rounds and scrolling flag are shared
 * between these methods and the frame runnable.
 */
package com.tapsdk.billboard.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tapsdk.billboard.entities.UnreadDetail;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;
import com.tds.common.utils.UIUtils;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * One line of text that enters at the right edge and scrolls out at the left, repeatCount times,
 * then reports onScrollFinish and stays still until it gets new text.
 */
public class MarqueeTextView extends TextView {
    private static final long FRAME_MS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScrollStateChangeListener listener;
    /**
     * Kept only so that an arriving icon can tell whether the message has changed since the icon
     * was requested.
     */
    private UnreadDetail content;
    /**
     * Stays 0 until resetScroll; with 0, the text starts at the left edge instead of entering from
     * the right.
     */
    private int scrollWidth;
    private int offset;
    private int rounds;
    private int repeatCount;
    private boolean scrolling;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // Ends the frame chain once stopScroll or the last round has cleared scrolling.
            if (!scrolling) {
                return;
            }
            // Steps 1 dp per frame and never less than 1 px. At density 2, a 300 px view and a 500
            // px text take (300 + 500) / 2 = 400 frames, about 6.4 s, per round.
            offset += Math.max(1, UIUtils.dp2px(getContext(), 1));
            // A round ends when the end of the text has left the view on the left.
            if (offset > Layout.getDesiredWidth(getText(), getPaint())) {
                // The width is measured on every frame, so an icon added mid-round lengthens the
                // current round.
                rounds++;
                offset = -scrollWidth;
                // After the last round the view rests at -scrollWidth, where the text is off to
                // the right and nothing shows, and the listener is told once.
                if (rounds >= repeatCount) {
                    scrolling = false;
                    scrollTo(offset, 0);
                    if (listener != null) {
                        listener.onScrollFinish();
                    }
                    return;
                }
            }
            scrollTo(offset, 0);
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public interface ScrollStateChangeListener {
        void onScrollFinish();
    }

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollStateChangeListener(ScrollStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a new message from its first round, in the given colour and font (null keeps the
     * system font). The icon is downloaded and put before the text when it arrives, unless the
     * message has changed meanwhile.
     */
    public void setRichText(final UnreadDetail content, String iconUrl, String fontUrl, int repeatCount, String textColor) {
        // Scrolling is not stopped here. If frames are running, the new text scrolls in from the
        // right edge; if the previous message had finished, startScroll is needed.
        this.content = content;
        this.repeatCount = repeatCount;
        rounds = 0;
        offset = -scrollWidth;
        final String text = content == null || content.content == null ? "" : content.content;
        setText(text);
        // textColor must be a string that Color.parseColor accepts, such as #FF8800; anything else
        // throws.
        setTextColor(Color.parseColor(textColor));
        scrollTo(offset, 0);
        if (TextUtils.isEmpty(fontUrl)) {
            setTypeface(Typeface.DEFAULT);
        } else {
            FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
                @Override
                public void onFail(Throwable throwable) {
                    TapBillboardLogger.d("marquee font fail " + throwable.getMessage());
                }

                @Override
                public void onSuccess(Typeface typeface) {
                    setTypeface(typeface);
                }
            });
        }
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        final String address = iconUrl;
        Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                byte[] data = BillboardDataModel.download(address);
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        // An identity check: the icon is dropped if setRichText has since been
                        // given another object, or if the bytes did not decode to a bitmap.
                        if (MarqueeTextView.this.content != content || bitmap == null) {
                            return;
                        }
                        BitmapDrawable icon = new BitmapDrawable(getResources(), bitmap);
                        icon.setBounds(0, 0, getLineHeight(), getLineHeight());
                        // The first of the two spaces is replaced by the icon and the second
                        // leaves a gap, so Hello becomes icon, space, Hello.
                        SpannableString withIcon = new SpannableString("  " + text);
                        withIcon.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        setText(withIcon);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TapBillboardLogger.d("marquee icon fail " + throwable.getMessage());
                    }
                });
    }

    /**
     * Starts or resumes scrolling where it stopped. Nothing happens once the last round is done.
     */
    public void startScroll() {
        // The scrolling check keeps a second frame chain from starting, and a repeatCount of 0 or
        // less never scrolls.
        if (scrolling || rounds >= repeatCount) {
            return;
        }
        scrolling = true;
        handler.postDelayed(frame, FRAME_MS);
    }

    /**
     * Pauses scrolling; startScroll resumes it.
     */
    public void stopScroll() {
        scrolling = false;
        handler.removeCallbacks(frame);
    }

    /**
     * Restarts the current message from its first round, entering at the right edge of a view of
     * the given width.
     */
    public void resetScroll(int width) {
        // Leaves scrolling unchanged, so after a finished message startScroll is needed to show it
        // again.
        scrollWidth = width;
        offset = -width;
        rounds = 0;
        scrollTo(offset, 0);
    }
}
