package com.telsaria.vegedream.frrrgshg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. It travels in intents and bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from; the playlist resources name it in lower case ("asset", "file",
     * "remote", "live_stream", "podcast"). A podcast feed is expanded into remote tracks.
     */
    enum Source {
        ASSET, FILE, REMOTE, LIVE_STREAM, PODCAST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Source fromType(String type) {
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    String title;
    String album;
    String artist;
    String year;
    String url;
    String description;
    Source source;

    AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    boolean isRemote() {
        return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** An asset track's path in the assets: under the playlist's folder when there is one. */
    String assetPath(String folder) {
        return folder != null && !"".equals(folder) ? folder + "/" + url : url;
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    static boolean areSameTrack(AudioItem first, AudioItem second) {
        return first != null && first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
