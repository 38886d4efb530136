/*
 * Stand-in for the maker's common library (not to be had here): screen sizes and dp conversion.
 */
package com.tds.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getWindowWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /** The longer side of the window, whatever the orientation. */
    public static int getWindowLongLength(Context context) {
        DisplayMetrics metrics = metrics(context);
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
