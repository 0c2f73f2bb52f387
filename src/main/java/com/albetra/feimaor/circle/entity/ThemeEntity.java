/*
 * Parcelable theme record holding a name, id, image URL, description, update time and post count,
 * with plain getters and setters.
 */
package com.albetra.feimaor.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ThemeEntity implements Parcelable {
	String name, imageUrl, description;
	int id, postCount;
	long updateTime;

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeInt(id);
		dest.writeString(imageUrl);
		dest.writeString(description);
		dest.writeLong(updateTime);
		dest.writeInt(postCount);
	}

	/**
	 * The Parcelable framework looks up this field by name to rebuild instances.
	 */
	public static final Parcelable.Creator CREATOR = new ThemeEntityCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final long getUpdateTime() {
		return updateTime;
	}

	public final void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public final int getPostCount() {
		return postCount;
	}

	public final void setPostCount(int postCount) {
		this.postCount = postCount;
	}
}
