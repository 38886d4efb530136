/*
 * Drives the marquee as a process-wide singleton: it fetches the marquee style config, polls the
 * server every five minutes for unread marquee items, and shows them one at a time in a
 * MarqueeDialog added to the current activity. config comes first, storing credentials and
 * preloading the style and custom font; startFetchMarqueeData then starts the timer. Each tick
 * fetches item ids and then their details, and showMarquee fills the queue and opens or updates
 * the dialog. When a scroll ends the dialog calls back, so the item is marked read and the next
 * one is shown, or the dialog is dismissed once the queue is empty. Fetch results are delivered on
 * the main thread, except reading-record submissions.
 */
package com.tapsdk.billboard.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;

import com.tapsdk.billboard.Callback;
import com.tapsdk.billboard.entities.ListResponseBean;
import com.tapsdk.billboard.entities.MarqueeConfig;
import com.tapsdk.billboard.entities.UnreadDetail;
import com.tapsdk.billboard.entities.UnreadItem;
import com.tapsdk.billboard.exceptions.TapBillboardException;
import com.tapsdk.billboard.model.BillboardDataModel;
import com.tapsdk.billboard.model.TrackDataModel;
import com.tapsdk.billboard.utils.FontCacheUtil;
import com.tapsdk.billboard.utils.TapBillboardLogger;
import com.tds.common.entities.TapConfig;
import com.tds.common.localize.LocalizeManager;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MarqueeManager implements MarqueeTextView.ScrollStateChangeListener, MarqueeDialog.DialogShowStateListener {
    /**
     * Non-null while polling; startFetchAndTask uses it as the running flag, and
     * stopFetchMarqueeData nulls it so polling can restart.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Volatile because the dialog's main-thread callbacks write it and the Timer thread reads it.
     */
    private volatile boolean runInBackground = false;
    /**
     * Set by startFetchMarqueeData and cleared only by stopFetchMarqueeData(true); showMarquee
     * drops results while it is false.
     */
    private boolean needShowing = false;
    private final BillboardDataModel marqueeDataModel = new BillboardDataModel();
    /**
     * Queue of details still to scroll; index 0 is the one on screen.
     */
    private final ArrayList<UnreadDetail> dataCache = new ArrayList<>();
    /**
     * Weak references keep the manager from holding the dialog or the activity alive once the
     * system drops them.
     */
    private WeakReference<MarqueeDialog> dialogWeakReference;
    private MarqueeConfig marqueeConfig;
    private String deviceId;
    private TapConfig tapConfig;
    /**
     * Item on screen now; it is removed from the queue and reported as read when its scroll
     * finishes.
     */
    private UnreadDetail currentShowData;

    /**
     * The enum holder gives a single instance, created when the enum class is first used.
     */
    enum Single {
        INSTANCE;

        MarqueeManager marqueeManager = new MarqueeManager();
    }

    private WeakReference<Activity> activityWeakReference;

    private MarqueeManager() {
    }

    public static MarqueeManager getInstance() {
        return Single.INSTANCE.marqueeManager;
    }

    /**
     * Loads the style config and, when a custom font is used, requests that font through
     * FontCacheUtil ahead of display; outcomes are only logged.
     */
    private void preload() {
        fetchTemplateDetail(new Callback<Void>() {
            @Override
            public void onError(TapBillboardException e) {
                TapBillboardLogger.d(" fetch marquee config fail " + (e == null ? "" : e.message));
            }

            @Override
            public void onSuccess(Void result) {
                if (!marqueeConfig.useSystemFont) {
                    String fontUrl = marqueeConfig.customFont;
                    if (!TextUtils.isEmpty(fontUrl)) {
                        FontCacheUtil.getInstance().getTypeFaceByFontUrl(fontUrl, new FontCacheUtil.FontCallback() {
                            @Override
                            public void onFail(Throwable throwable) {
                                TapBillboardLogger.d(" preload billboard marquee font fail" + throwable.getMessage());
                            }

                            @Override
                            public void onSuccess(Typeface typeface) {
                                TapBillboardLogger.d(" preload billboard marquee font success");
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fetches the style config only once: when it is cached, the callback succeeds at once on the
     * caller's thread; otherwise the result is stored here and in MarqueeDialog's static field
     * before success is reported on the main thread. A missing tapConfig fails with code -1.
     */
    private void fetchTemplateDetail(final Callback<Void> callback) {
        if (tapConfig == null) {
            if (callback != null) {
                callback.onError(new TapBillboardException(-1, "params error : tapConfig is null"));
            }
            return;
        }
        if (marqueeConfig == null) {
            marqueeDataModel.getMarqueePatternDetail(tapConfig.clientId, deviceId, tapConfig.clientToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<MarqueeConfig>() {
                        @Override
                        public void call(MarqueeConfig config) {
                            marqueeConfig = config;
                            MarqueeDialog.setMarqueeConfig(config);
                            if (callback != null)
                                callback.onSuccess(null);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            throwable.printStackTrace();
                            if (callback != null)
                                callback.onError(new TapBillboardException(throwable));
                        }
                    });
        } else if (callback != null) {
            callback.onSuccess(null);
        }
    }

    /**
     * Stores the credentials used by every request and starts preloading the style config.
     */
    public void config(TapConfig tapConfig, String deviceId) {
        this.tapConfig = tapConfig;
        this.deviceId = deviceId;
        preload();
    }

    /**
     * Sends two requests in sequence: the unread list for the "marquee" template yields item ids,
     * and those ids fetch details in the preferred language. An unsuccessful or empty response at
     * either step ends quietly, and errors are only printed.
     */
    private void fetchMarqueeDataAndShow() {
        marqueeDataModel.queryUnreadItemAsync(tapConfig.clientId, deviceId, tapConfig.tapBillboardConfig.dimensionSet, "marquee", tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ListResponseBean<UnreadItem>>() {
                    @Override
                    public void call(ListResponseBean<UnreadItem> unreadItemListResponseBean) {
                        if (unreadItemListResponseBean.success) {
                            final List<UnreadItem> dataList = unreadItemListResponseBean.dataList;
                            if (dataList == null || dataList.size() <= 0) {
                                return;
                            }
                            final List<Integer> ids = new ArrayList<>();
                            for (UnreadItem unreadItem : dataList) {
                                ids.add(unreadItem.id);
                            }
                            marqueeDataModel.queryUnreadDetailsAsync(tapConfig.clientId, deviceId, ids, tapConfig.clientToken, LocalizeManager.getPreferredLanguageString())
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<ListResponseBean<UnreadDetail>>() {
                                        @Override
                                        public void call(ListResponseBean<UnreadDetail> detailListResponseBean) {
                                            if (detailListResponseBean.success) {
                                                final ArrayList<UnreadDetail> list = detailListResponseBean.dataList;
                                                if (list == null || list.size() <= 0) {
                                                    return;
                                                }
                                                showMarquee(list);
                                            }
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            throwable.printStackTrace();
                                        }
                                    });
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Replaces the whole queue with the new list, starts at its first item and logs an init event.
     * A dialog that is showing is reused with the new first item; otherwise a new dialog is added
     * with a commit that still goes through after state is saved. Nothing happens when showing was
     * stopped or the activity is gone.
     */
    private void showMarquee(final ArrayList<UnreadDetail> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        if (!needShowing) {
            return;
        }
        if (activityWeakReference == null || activityWeakReference.get() == null) {
            return;
        }
        // Items queued earlier are discarded, not merged.
        dataCache.clear();
        dataCache.addAll(list);
        currentShowData = dataCache.get(0);

        final Map<String, String> data = new HashMap<>();
        data.put("template", "marquee");
        data.put("action", "app_init");
        data.put("init_from", "sdk");
        TrackDataModel.getInstance().submitEvent(activityWeakReference.get(),tapConfig,data);

        if (dialogWeakReference != null
                && dialogWeakReference.get() != null
                && dialogWeakReference.get().getDialog() != null
                && dialogWeakReference.get().getDialog().isShowing()) {
            dialogWeakReference.get().resetMarqueData(currentShowData);
            return;
        }
        Activity activity = activityWeakReference.get();
        MarqueeDialog marqueeDialog = new MarqueeDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", currentShowData);
        marqueeDialog.setArguments(bundle);
        marqueeDialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
        // Both listeners are set before the commit; the dialog keeps the scroll listener until its
        // view exists.
        marqueeDialog.setScrollStateChangeListener(this);
        marqueeDialog.registerShowStateListener(this);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        String className = MarqueeDialog.class.getSimpleName();
        transaction.add(marqueeDialog, className);
        transaction.commitAllowingStateLoss();
        // The reference is taken right after the commit, but the transaction runs later, so
        // getDialog may return null until the dialog is created.
        dialogWeakReference = new WeakReference<>(marqueeDialog);
    }

    @Override
    public void onEnterBackground() {
        runInBackground = true;
    }

    @Override
    public void onEnterForeground() {
        runInBackground = false;
    }

    /**
     * Marks the finished item read, then advances: the next queued item is shown in the same
     * dialog, or the dialog is dismissed when the queue is empty. Example: with queue [A, B], A
     * finishes, so A is removed and reported and B becomes current; when B finishes the queue is
     * empty and the dialog closes.
     */
    @Override
    public void onScrollFinish() {
        if (currentShowData != null) {
            // remove uses equals and drops the first matching entry.
            dataCache.remove(currentShowData);
            submitReadingRecord(currentShowData.id);
        }
        if (dialogWeakReference == null
                || dialogWeakReference.get() == null
                || !dialogWeakReference.get().getDialog().isShowing()) {
            return;
        }
        if (dataCache.size() == 0) {
            dialogWeakReference.get().clearAndDismiss();
            dialogWeakReference.clear();
            return;
        }
        currentShowData = dataCache.get(0);
        dialogWeakReference.get().resetMarqueData(dataCache.get(0));
    }

    /**
     * Starts polling once; a second call while the timer exists does nothing. The task runs at
     * once and then every 300000 ms (five minutes) on the Timer's own thread.
     */
    private void startFetchAndTask() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                //fetch
                if (dialogWeakReference != null && dialogWeakReference.get() != null) {
                    if (runInBackground){
                        return;
                    }
                }
                fetchTemplateDetail(new Callback<Void>() {
                    @Override
                    public void onError(TapBillboardException e) {
                        TapBillboardLogger.d(" fetch marquee config fail " + (e == null ? "" : e.message));
                    }

                    @Override
                    public void onSuccess(Void result) {
                        fetchMarqueeDataAndShow();
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 300000);
    }


    /**
     * needShowing is set before the null check, so a timer that is already running keeps showing
     * into the activity stored earlier.
     */
    public void startFetchMarqueeData(Activity activity) {
        needShowing = true;
        if (activity == null) {
            return;
        }
        activityWeakReference = new WeakReference<>(activity);
        startFetchAndTask();
    }

    /**
     * With false, only polling stops and a showing dialog keeps scrolling its queue; with true,
     * the dialog is also dismissed and later results are dropped until the next start.
     */
    public void stopFetchMarqueeData(boolean needHideDialog) {
        if (needHideDialog) {
            needShowing = false;
            if (dialogWeakReference != null
                    && dialogWeakReference.get() != null
                    && dialogWeakReference.get().getDialog() != null
                    && dialogWeakReference.get().getDialog().isShowing()) {
                dialogWeakReference.get().clearAndDismiss();
                dialogWeakReference.clear();
            }
        }
        // Nulling both lets startFetchAndTask create a fresh timer, since a cancelled Timer cannot
        // schedule again.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Reports a single item id as read, running and observing on the IO scheduler and only logging
     * the outcome. It is skipped if config was never called.
     */
    private void submitReadingRecord(int id) {
        if (tapConfig == null) {
            return;
        }
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(id);
        marqueeDataModel.submitMarqueeReadingRecord(tapConfig.clientId, deviceId, ids, tapConfig.clientToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        TapBillboardLogger.d("submit marquee result success");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TapBillboardLogger.d("submit marquee result fail : " + throwable.getMessage());
                    }
                });
    }
}
