package com.fensanex.zouhair_bahaoui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it travels in intents and the saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * What the track's uri names, as the track types array spells it in lower case.
	 */
	public enum Type {
		/** An asset file, its path relative to the playlist's folder. */
		ASSET,
		/** A remote file (http/https url). */
		REMOTE,
		/** A live stream: never cached, never set as ringtone. */
		LIVE,
		/** A link to a playlist (M3U) whose entries become tracks when the playlist is expanded. */
		PLAYLIST;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * "asset", "remote", "live" or "playlist"; any other string makes valueOf throw
		 * IllegalArgumentException.
		 */
		public static Type fromString(String type) {
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String uri;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String title, String description, String uri, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.ASSET);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isRemote() {
		return type == Type.REMOTE || type == Type.LIVE;
	}

	public boolean isCacheable() {
		return type == Type.REMOTE;
	}

	/**
	 * Same uri, type and title.
	 */
	public boolean isSameTrack(AudioItem other) {
		return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	/**
	 * Either argument may be null; two nulls are the same.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameTrack(b));
	}

	static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		uri = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		type = typeName != null ? Type.valueOf(typeName) : null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
