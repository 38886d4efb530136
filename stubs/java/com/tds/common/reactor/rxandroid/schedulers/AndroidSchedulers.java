/*
 * Stand-in for the maker's common library (not to be had here): its reactor hands on to RxAndroid 1.
 */
package com.tds.common.reactor.rxandroid.schedulers;

import rx.Scheduler;

public class AndroidSchedulers {
    public static Scheduler mainThread() {
        return rx.android.schedulers.AndroidSchedulers.mainThread();
    }
}
