/*
 * Stand-in for the maker's common library (not to be had here): the game's client settings that
 * the billboard reads. Only what the billboard code calls.
 */
package com.tds.common.entities;

import android.util.Pair;

import java.util.Set;

public class TapConfig {
    public final String clientId;
    public final String clientToken;
    public final TapBillboardConfig tapBillboardConfig;

    public TapConfig(String clientId, String clientToken, TapBillboardConfig tapBillboardConfig) {
        this.clientId = clientId;
        this.clientToken = clientToken;
        this.tapBillboardConfig = tapBillboardConfig;
    }

    /** The dimensions (key, value) that pick which messages this game is shown. */
    public static class TapBillboardConfig {
        public final Set<Pair<String, String>> dimensionSet;

        public TapBillboardConfig(Set<Pair<String, String>> dimensionSet) {
            this.dimensionSet = dimensionSet;
        }
    }
}
