/*
 * Stand-in for the maker's common library (not to be had here): its reactor hands on to RxJava 1.
 */
package com.tds.common.reactor.functions;

public interface Action1<T> extends rx.functions.Action1<T> {
}
