package com.gngx.io.interfac;

/**
 * Settings that the game sets before it creates an UpdateNoticeLayout.
 */
public class Params {
    /** The game's id on the update server. */
    public static String gameId = "";
}
