/*
 * Formats a metre count as metres, or as kilometres truncated to one decimal.
 */
package com.draravia.bishanstory.common;

public class ConvertDistance {
    public static String ConvertDistance(int dis) {
        if (dis >= 1000) {
            // Integer division truncates first, so 1299 becomes 12, then 1.2km.
            return (dis / 100) / 10.0 + "km";
        }
        return dis + "m";
    }
}
