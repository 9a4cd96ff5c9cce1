/*
 * Holds one collection entry: its remote and local URLs, thumbnails, size, timing and status. It
 * can be passed between Android components as a Parcel. The parcel is written and read field by
 * field in one fixed order, so writeToParcel and CREATOR must always change together. The helper
 * predicates classify an item by which strings are empty. An entry with neither URL but with a
 * waitId counts as pending.
 */
package com.beldeza.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

public class CollectionItem implements Parcelable {
	public static final int COLLECTION_STATUS_CREATING = 0;
	public static final int COLLECTION_STATUS_DOWNLOADING = 1;
	public static final int COLLECTION_STATUS_TAPTOLOAD = 2;
	public static final int COLLECTION_STATUS_FAILED = 3;
	public static final int COLLECTION_STATUS_REMOVED = 4;

	public long assetId;

	public String urlRemote = "";
	public String thumbRemote = "";
	public String name = "";
	public long size;
	public int lifetime;
	public String urlLocal = "";
	public String thumbLocal = "";
	public String waitId = "";
	public long createTaskTime;
	public long createVideoTime;
	public int status; // one of the COLLECTION_STATUS_* values
	/**
	 * Absolute time in milliseconds; JsonParser sets it to the parse time plus lifetime minutes.
	 */
	public long removeTime;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match createFromParcel exactly, ending with removeTime; a mismatch
		// silently shifts every later field.
		dest.writeLong(assetId);
		dest.writeString(urlRemote);
		dest.writeString(thumbRemote);
		dest.writeString(name);
		dest.writeLong(size);
		dest.writeInt(lifetime);
		dest.writeString(urlLocal);
		dest.writeString(thumbLocal);
		dest.writeString(waitId);
		dest.writeLong(createTaskTime);
		dest.writeLong(createVideoTime);
		dest.writeInt(status);
		dest.writeLong(removeTime);
	}

	public static final Parcelable.Creator<CollectionItem> CREATOR = new Parcelable.Creator<CollectionItem>() {
		@Override
		public CollectionItem createFromParcel(Parcel source) {
			CollectionItem item = new CollectionItem();
			item.assetId = source.readLong();
			item.urlRemote = source.readString();
			item.thumbRemote = source.readString();
			item.name = source.readString();
			item.size = source.readLong();
			item.lifetime = source.readInt();
			item.urlLocal = source.readString();
			item.thumbLocal = source.readString();
			item.waitId = source.readString();
			item.createTaskTime = source.readLong();
			item.createVideoTime = source.readLong();
			item.status = source.readInt();
			item.removeTime = source.readLong();
			return item;
		}

		@Override
		public CollectionItem[] newArray(int size) {
			return new CollectionItem[size];
		}
	};

	public boolean isOnlyLocal() {
		// TextUtils.isEmpty treats null and "" alike, so a null field read back from a parcel
		// counts as absent.
		return (!TextUtils.isEmpty(urlLocal)) && TextUtils.isEmpty(urlRemote);
	}

	public boolean hasLocal() {
		return (!TextUtils.isEmpty(urlLocal));
	}

	public boolean hasRemote() {
		return (!TextUtils.isEmpty(urlRemote));
	}

	public boolean isLocalExists() {
		// A null urlLocal, which readString can produce, makes the File constructor throw
		// NullPointerException.
		File local = new File(urlLocal);
		return local.exists();
	}

	public boolean isPending() {
		// For example, empty urlRemote, empty urlLocal and waitId "w1" give true; setting either
		// URL makes it false.
		return TextUtils.isEmpty(urlRemote) && TextUtils.isEmpty(urlLocal) && (!TextUtils.isEmpty(waitId));
	}

	public boolean hasThumbRemote() {
		return (!TextUtils.isEmpty(thumbRemote));
	}

	public boolean hasThumbLocal() {
		return (!TextUtils.isEmpty(thumbLocal));
	}

	public long getTimeForSort() {
		// A createVideoTime of 0 means unset, so it falls back: createVideoTime 0 with
		// createTaskTime 1000 gives 1000.
		return (createVideoTime != 0) ? createVideoTime : createTaskTime;
	}

	@Override
	public String toString() {
		// Values are concatenated with no separators, and removeTime is left out.
		StringBuilder builder = new StringBuilder();
		builder.
				append(assetId).
				append(urlRemote).
				append(thumbRemote).
				append(name).
				append(size).
				append(lifetime).
				append(urlLocal).
				append(thumbLocal).
				append(waitId).
				append(createTaskTime).
				append(createVideoTime).
				append(status);
		return String.valueOf(builder);
	}
}
