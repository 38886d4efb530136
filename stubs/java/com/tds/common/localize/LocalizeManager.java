/*
 * Stand-in for the maker's common library (not to be had here): the language the player prefers.
 */
package com.tds.common.localize;

import java.util.Locale;

public class LocalizeManager {
    /** The default locale's language code, such as "en" or "zh". */
    public static String getPreferredLanguageString() {
        return Locale.getDefault().getLanguage();
    }
}
