/*
 * Holds a live stream's figures parsed from a Shoutcast status page. fromStatusPage fills a new
 * instance from the page's comma-separated body, getTitle gives the text after the sixth number,
 * and describe turns the figures into localised lines. The shared EMPTY instance has an empty
 * title and all figures at zero.
 */
package com.telsaria.vegedream.frrrgshg;

import android.content.Context;

/**
 * The figures of a live stream from its Shoutcast status page. empty() is the one instance that
 * stands for no figures.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String title;

    private ShoutcastInfo(String title) {
        this.title = title;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The body of a status page reads "current,online,peak,max,unique,bitrate,title"; anything
     * else gives null.
     */
    static ShoutcastInfo fromStatusPage(String page) {
        // The page must have six runs of digits followed by a title, and DOTALL lets that title
        // hold line breaks. Because the last group is greedy, it runs to the last closing body
        // tag. For example, "<body>5,1,20,100,12,128,My Show</body>" gives current 5, online 1,
        // peak 20, max 100, unique 12, bitrate 128 and title "My Show".
        java.util.regex.Matcher body = java.util.regex.Pattern
                .compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*)</body>",
                        java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
                .matcher(page);
        if (!body.find()) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo(body.group(7));
        // Fields are filled in page order, not declaration order; unique is the fifth number on
        // the page. A digit run too large for an int makes parseInt throw NumberFormatException
        // instead of returning null.
        info.currentListeners = Integer.parseInt(body.group(1));
        info.online = Integer.parseInt(body.group(2));
        info.peakListeners = Integer.parseInt(body.group(3));
        info.maxListeners = Integer.parseInt(body.group(4));
        info.uniqueListeners = Integer.parseInt(body.group(5));
        info.bitrate = Integer.parseInt(body.group(6));
        return info;
    }

    String getTitle() {
        return title;
    }

    /** The figures, a line each: status, listeners, peak, maximum and bitrate. */
    String describe(Context context) {
        // Lines are joined with the platform line separator, and any non-zero online value counts
        // as online.
        String newline = System.getProperty("line.separator");
        return new StringBuilder()
                .append(context.getString(online != 0 ? R.string.metadata_status_online
                : R.string.metadata_status_offline)).append(newline)
                .append(context.getString(R.string.metadata_current_listeners,
                Integer.valueOf(currentListeners), Integer.valueOf(uniqueListeners))).append(newline)
                .append(context.getString(R.string.metadata_peak_listeners,
                Integer.valueOf(peakListeners))).append(newline)
                .append(context.getString(R.string.metadata_max_listeners,
                Integer.valueOf(maxListeners))).append(newline)
                .append(context.getString(R.string.metadata_bitrate,
                Integer.valueOf(bitrate))).toString();
    }
}
