/*
 * Adds counters (viewCount, goodNum, replyNum, shareNum, favoriteNum, commentNum), floor and
 * position to BasePostEntity, and writes them into a Parcel together with the inherited text
 * fields and postId.
 */
package com.albetra.feimaor.circle.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailPostEntity extends BasePostEntity implements Parcelable {
	int viewCount;
	int goodNum;
	int replyNum;
	int shareNum;
	int favoriteNum;
	int commentNum;
	int floor;
	int position;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(time);
		dest.writeString(avatarUrl);
		dest.writeString(content);
		dest.writeString(summary);
		dest.writeString(link);
		dest.writeString(tag);
		dest.writeInt(postId);
		dest.writeInt(viewCount);
		dest.writeInt(goodNum);
		dest.writeInt(replyNum);
		dest.writeInt(shareNum);
		dest.writeInt(favoriteNum);
		dest.writeInt(commentNum);
		dest.writeInt(floor);
		dest.writeInt(position);
	}
	
	/**
	 * Parcelable requires a public static field with this exact name; the framework looks it up to
	 * rebuild instances.
	 */
	public static final Parcelable.Creator CREATOR = new DetailPostEntityCreator();
	
	@Override
	public int describeContents() {
		return 0;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	public final int getCommentNum() {
		return commentNum;
	}

	public final void setCommentNum(int commentNum) {
		this.commentNum = commentNum;
	}

	public final int getFavoriteNum() {
		return favoriteNum;
	}

	public final void setFavoriteNum(int favoriteNum) {
		this.favoriteNum = favoriteNum;
	}

	public final int getViewCount() {
		return viewCount;
	}

	public final void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public final int getGoodNum() {
		return goodNum;
	}

	public final void setGoodNum(int goodNum) {
		this.goodNum = goodNum;
	}

	public final int getReplyNum() {
		return replyNum;
	}

	public final void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public final int getShareNum() {
		return shareNum;
	}

	public final void setShareNum(int shareNum) {
		this.shareNum = shareNum;
	}
}
