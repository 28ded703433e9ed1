package com.lorroVio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in saved instance state and in intent extras, hence
 * Parcelable. The url is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track is, as named in a screen's track-types array (one entry per track file):
     * <ul>
     * <li>{@code "asset"}: a file shipped in the app's assets; the url is its name inside the
     * playlist's asset folder.</li>
     * <li>{@code "remote"}: an audio file at an http(s) URL, played over the network and cacheable.</li>
     * <li>{@code "stream"}: a live stream at an http(s) URL (a station with a status page).</li>
     * <li>{@code "feed"}: a podcast RSS feed at an http(s) URL; a playlist holding one is expandable,
     * and expanding it replaces the feed with its episodes ({@code "remote"} items).</li>
     * </ul>
     * An unknown name reads as {@code "remote"}.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        FEED("feed");

        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static Type fromName(String name) {
            for(Type type : values()) {
                if(type.typeName.equals(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.REMOTE);

    public String url;
    public String title;
    public String description;
    /** Read by the screens' share texts; no playlist data sets them, so they are not parcelled. */
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no item": it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the other item is the same track (same url).
     */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    /**
     * Null-safe: true when both are null, or both are the same track with the same title and type.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if(a == b) {
            return true;
        }
        if(a == null || b == null) {
            return false;
        }
        return a.matches(b) && a.type == b.type
                && (a.title == null ? b.title == null : a.title.equals(b.title));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote tracks (files and streams) can be downloaded into the cache; the callers leave live
     * streams out themselves.
     */
    public boolean isCacheable() {
        return isRemoteUrl();
    }

    /**
     * An http(s) url means something to whoever the track is shared with; an asset name does not.
     */
    public boolean shouldShareUrl() {
        return isRemoteUrl();
    }

    private boolean isRemoteUrl() {
        return type != Type.ASSET && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
