/*
 * Carries the banner style that BillboardDataModel.parseConfig fills from the config answer, with
 * one ScreenConfig per orientation. Absent optional keys leave iconUrl and customFont null,
 * useSystemFont true and repeatCount 1; absent sizes are 0.
 */
package com.tapsdk.billboard.entities;

/**
 * Style of the marquee banner, as the billboard server sends it.
 */
public class MarqueeConfig {
    public String backgroundColor;
    public String textColor;
    public String iconUrl;
    public boolean useSystemFont;
    public String customFont;
    public int repeatCount;
    public ScreenConfig horizontal;
    public ScreenConfig vertical;

    /**
     * Placement and size of the banner for one orientation; sizes are in dp.
     */
    public static class ScreenConfig {
        public String position;
        public String screenWidthType;
        public int scrollWidth;
        public int positionMarginX;
        public int positionMarginY;
        public int horizontalMargin;
        public int verticalMargin;
    }
}
