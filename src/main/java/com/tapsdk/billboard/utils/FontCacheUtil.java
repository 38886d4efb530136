/*
 * Maps each font address to one cached Observable under the map's own lock. Callers subscribe to
 * that entry and are answered on the main thread.
 */
package com.tapsdk.billboard.utils;

import android.graphics.Typeface;

import com.tapsdk.billboard.model.BillboardDataModel;
import com.tds.common.reactor.functions.Action1;
import com.tds.common.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.tds.common.reactor.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Custom fonts of the marquee, downloaded once per address and kept as Typefaces.
 */
public class FontCacheUtil {
    private static final FontCacheUtil INSTANCE = new FontCacheUtil();
    /**
     * Touched from callers' threads and from the error handler, so every access holds this map's
     * lock.
     */
    private final Map<String, Observable<Typeface>> fonts = new HashMap<>();

    public static FontCacheUtil getInstance() {
        return INSTANCE;
    }

    public interface FontCallback {
        void onFail(Throwable throwable);

        void onSuccess(Typeface typeface);
    }

    /**
     * The first call for an address downloads the font to a file and makes the Typeface; every
     * later call, even one made while that download runs, shares its result. A failed download is
     * forgotten, so the next call tries again. The callback runs on the main thread.
     */
    public void getTypeFaceByFontUrl(final String fontUrl, final FontCallback callback) {
        final Observable<Typeface> font;
        synchronized (fonts) {
            if (!fonts.containsKey(fontUrl)) {
                // cache() starts the download on the first subscription and replays its single
                // result, value or error, to every later subscriber.
                fonts.put(fontUrl, Observable.fromCallable(new Callable<Typeface>() {
                    @Override
                    public Typeface call() throws Exception {
                        byte[] data = BillboardDataModel.download(fontUrl);
                        // Typeface.createFromFile needs a file, so the bytes are written to a new
                        // temp file on each download.
                        File file = File.createTempFile("billboard_font", ".ttf");
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(data);
                        out.close();
                        return Typeface.createFromFile(file);
                    }
                }).subscribeOn(Schedulers.io()).cache());
            }
            font = fonts.get(fontUrl);
        }
        font.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Typeface>() {
                    @Override
                    public void call(Typeface typeface) {
                        callback.onSuccess(typeface);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        synchronized (fonts) {
                            // Removes only the entry this call subscribed to. If another caller
                            // already removed it and a retry put in a new one, that new entry
                            // stays.
                            if (fonts.get(fontUrl) == font) {
                                fonts.remove(fontUrl);
                            }
                        }
                        callback.onFail(throwable);
                    }
                });
    }
}
