/*
 * Names the banner placements; each MarqueePosition keeps the exact string the server's config
 * uses, so "topLeft" corresponds to TOP_LEFT through value.
 */
package com.tapsdk.billboard.constants;

public class Constants {
    /**
     * Where the marquee banner sits on the screen, as the server's config names it.
     */
    public enum MarqueePosition {
        TOP("top"),
        TOP_LEFT("topLeft"),
        TOP_RIGHT("topRight"),
        BOTTOM("bottom"),
        BOTTOM_LEFT("bottomLeft");

        public final String value;

        MarqueePosition(String value) {
            this.value = value;
        }
    }
}
