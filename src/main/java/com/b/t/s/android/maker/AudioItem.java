/*
 * A Parcelable track of a playlist. Its Source decides how AudioService opens it: ASSET from the
 * app's assets, REMOTE from the cache or the network, LIVE from the network only. Two items count
 * as the same track by source and uri alone; the texts play no part. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.b.t.s.android.maker;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its uri and where it is played from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track-type arrays name them in lower case
     * ("asset", "remote", "live").
     */
    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * Android looks for this field by name when it rebuilds items from a Parcel; each one goes
     * through the Parcel constructor.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Source travels as its
     * ordinal, so the enum's order must be the same on both ends.
     */
    protected AudioItem(Parcel in) {
        source = Source.values()[in.readInt()];
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * An item with no track, for comparisons when no track is at hand.
     */
    public static AudioItem empty() {
        // A REMOTE item with a null uri. isSameAs matches it only to another REMOTE item whose uri
        // is null, such as a second empty().
        return new AudioItem(Source.REMOTE, null, "", "");
    }

    /**
     * True when both are the same track, or both are null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    /**
     * A track that is not an asset of the app: a remote file or a live stream.
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    /**
     * A remote file, which the audio cache can download; live streams have no end to download.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored. Two ASSET items with uri "a.mp3" and different
        // titles are the same, while an ASSET and a REMOTE item with that uri are not.
        // TextUtils.equals treats two null uris as equal.
        return other != null && source == other.source && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads; source goes as its ordinal.
        dest.writeInt(source.ordinal());
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }
}
