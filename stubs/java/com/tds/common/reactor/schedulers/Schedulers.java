/*
 * Stand-in for the maker's common library (not to be had here): its reactor hands on to RxJava 1.
 */
package com.tds.common.reactor.schedulers;

import rx.Scheduler;

public class Schedulers {
    public static Scheduler io() {
        return rx.schedulers.Schedulers.io();
    }
}
