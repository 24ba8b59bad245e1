/*
 * An immutable value built from a mutable Builder and carried between components as a Parcelable.
 * There are two kinds of sameness: isSameAs compares only the uri, which is how the player decides
 * whether an item is already loaded, while equals compares every field. The type decides how the
 * player opens the item.
 */
package com.mivorio.dev137436.app339468;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One entry of a playlist: a remote episode, a live stream, an asset or a local file. The uri is
 * also the key of the item's cache entry.
 */
public class AudioItem implements Parcelable {

    /**
     * isRemote covers both REMOTE and LIVE_STREAM. The player opens only remote, ASSET and
     * LOCAL_FILE items and fails on the others.
     */
    public enum TrackType {
        REMOTE, LIVE_STREAM, ASSET, LOCAL_FILE, EMBEDDED, INVALID, PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public String dateText;
        public int durationSeconds;
        /**
         * REMOTE unless set, so an item built with only a uri is treated as remote.
         */
        public TrackType type = TrackType.REMOTE;

        /**
         * Values are read at build time, so changing the builder afterwards leaves items already
         * built unchanged.
         */
        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    /**
     * Built with every field unset: null strings, zero duration and type REMOTE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final String dateText;
    public final int durationSeconds;
    public final TrackType type;

    AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        dateText = builder.dateText;
        durationSeconds = builder.durationSeconds;
        type = builder.type;
    }

    /**
     * A placeholder with no uri, so it is the same as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isEmbedded() {
        return type == TrackType.EMBEDDED;
    }

    public boolean isInvalid() {
        return type == TrackType.INVALID;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /**
     * Two items are the same episode when they share a uri; null and the empty item match nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same uri but different titles are not
        // equal, although isSameAs matches them.
        return durationSeconds == other.durationSeconds && type == other.type && Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title) && Objects.equals(description, other.description)
                && Objects.equals(artist, other.artist) && Objects.equals(album, other.album)
                && Objects.equals(year, other.year) && Objects.equals(dateText, other.dateText);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, which keeps equal items on equal hashes.
        return Objects.hash(uri, title, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(dateText);
        out.writeInt(durationSeconds);
        // The type goes by its name, and readers must keep this exact field order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.dateText = in.readString();
            builder.durationSeconds = in.readInt();
            // valueOf throws on a name this enum does not have.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
