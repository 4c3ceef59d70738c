// Stand-in for the host server's item color: an RGB value, from "#rrggbb".
package com.lorlanix.common.mailbox;

public class Color {

    private final long rgb;

    /** The color of "#rrggbb" (the '#' may be left out). */
    public Color(String rgbColor) {
        String hex = rgbColor.startsWith("#") ? rgbColor.substring(1) : rgbColor;
        this.rgb = Long.parseLong(hex, 16) & 0xffffffL;
    }

    public long getValue() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06x", rgb);
    }
}
