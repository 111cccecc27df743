// Stand-in for EasyPhotos (not served here): a duration in ms as "mm:ss", or "h:mm:ss" from an hour.
package com.huantansheng.easyphotos.utils.media;

import java.util.Locale;

public final class DurationUtils {

    private DurationUtils() {
    }

    public static String format(long durationMs) {
        long s = Math.max(0, durationMs) / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }
}
