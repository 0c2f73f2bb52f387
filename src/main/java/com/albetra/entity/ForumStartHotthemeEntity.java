/*
 * Holds one forum section's name, description, icon, id, post count, type and posting limit, and
 * carries it between Android components through a Parcel or through Java serialization. The
 * CREATOR's createFromParcel and writeToParcel must handle the seven fields in the same order,
 * three strings and then four ints, because a Parcel is read back by position. equals and hashCode
 * cover the same seven fields, so entities that compare equal also hash alike.
 */
package com.albetra.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 帖子类型实体bean
 * 
 */

public class ForumStartHotthemeEntity implements Parcelable, Serializable {

	private String themeName; // 名称
	private String themeDescp; // 描述
	private String themeIcon; // icon
	private int themeId; // id
	private int themeNum; // 帖子数量
	private int themeType; // 版块类型
	private int themeAuth; // 发帖限制

	public static final Creator<ForumStartHotthemeEntity> CREATOR = new Creator<ForumStartHotthemeEntity>() {

		@Override
		public ForumStartHotthemeEntity createFromParcel(Parcel source) {
			// Fields are assigned directly rather than through the setters. The read order
			// themeName, themeDescp, themeIcon, themeId, themeNum, themeType, themeAuth mirrors
			// writeToParcel exactly. A field added on one side must be added at the same position
			// on the other, or every later value lands in the wrong field.
			ForumStartHotthemeEntity entity = new ForumStartHotthemeEntity();
			entity.themeName = source.readString();
			entity.themeDescp = source.readString();
			entity.themeIcon = source.readString();
			entity.themeId = source.readInt();
			entity.themeNum = source.readInt();
			entity.themeType = source.readInt();
			entity.themeAuth = source.readInt();
			return entity;
		}

		@Override
		public ForumStartHotthemeEntity[] newArray(int size) {
			return null;
		}
	};

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor, which is the only content flag the
		// platform defines.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// flags is ignored. Any of the three strings may be null, since Parcel.writeString accepts
		// null and readString gives it back as null.
		parcel.writeString(themeName);
		parcel.writeString(themeDescp);
		parcel.writeString(themeIcon);
		parcel.writeInt(themeId);
		parcel.writeInt(themeNum);
		parcel.writeInt(themeType);
		parcel.writeInt(themeAuth);
	}

	/**
	 * @return the themeName
	 */
	public String getThemeName() {
		return themeName;
	}

	/**
	 * @param themeName
	 *            the themeName to set
	 */
	public void setThemeName(String themeName) {
		this.themeName = themeName;
	}

	/**
	 * @return the themeDescp
	 */
	public String getThemeDescp() {
		return themeDescp;
	}

	/**
	 * @param themeDescp
	 *            the themeDescp to set
	 */
	public void setThemeDescp(String themeDescp) {
		this.themeDescp = themeDescp;
	}

	/**
	 * @return the themeIcon
	 */
	public String getThemeIcon() {
		return themeIcon;
	}

	/**
	 * @param themeIcon
	 *            the themeIcon to set
	 */
	public void setThemeIcon(String themeIcon) {
		this.themeIcon = themeIcon;
	}

	/**
	 * @return the themeId
	 */
	public int getThemeId() {
		return themeId;
	}

	/**
	 * @param themeId
	 *            the themeId to set
	 */
	public void setThemeId(int themeId) {
		this.themeId = themeId;
	}

	/**
	 * @return the themeNum
	 */
	public int getThemeNum() {
		return themeNum;
	}

	/**
	 * @param themeNum
	 *            the themeNum to set
	 */
	public void setThemeNum(int themeNum) {
		this.themeNum = themeNum;
	}

	/**
	 * @return the themeType
	 */
	public int getThemeType() {
		return themeType;
	}

	/**
	 * @param themeType
	 *            the themeType to set
	 */
	public void setThemeType(int themeType) {
		this.themeType = themeType;
	}

	/**
	 * @return the themeAuth
	 */
	public int getThemeAuth() {
		return themeAuth;
	}

	/**
	 * @param themeAuth
	 *            the themeAuth to set
	 */
	public void setThemeAuth(int themeAuth) {
		this.themeAuth = themeAuth;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ForumStartHotthemeEntity))
			return false;
		ForumStartHotthemeEntity that = (ForumStartHotthemeEntity) o;
		// The four int fields are compared first, so a mismatch there returns early. Each string
		// is then compared null-safely, so two entities that both have a null name still match.
		return themeId == that.themeId && themeNum == that.themeNum
				&& themeType == that.themeType && themeAuth == that.themeAuth
				&& ((themeName == null) ? (that.themeName == null) : themeName
						.equals(that.themeName))
				&& ((themeDescp == null) ? (that.themeDescp == null)
						: themeDescp.equals(that.themeDescp))
				&& (themeIcon == null ? that.themeIcon == null : themeIcon
						.equals(that.themeIcon));
	}

	@Override
	public int hashCode() {
		int result = 0;
		// Folds the same seven fields that equals compares, using a multiplier of 31. For example,
		// with all strings null, themeId 5 and the other ints 0, the result is 5 * 31^3 = 148955.
		result = themeName != null ? themeName.hashCode() : 0;
		result = 31 * result + (themeDescp != null ? themeDescp.hashCode() : 0);
		result = 31 * result + (themeIcon != null ? themeIcon.hashCode() : 0);
		result = 31 * result + themeId;
		result = 31 * result + themeNum;
		result = 31 * result + themeType;
		result = 31 * result + themeAuth;
		return result;
	}

	@Override
	public String toString() {
		// Prints themeAuth first, unlike the declaration order. Each string is wrapped in single
		// quotes, so a null shows as 'null'.
		return "ForumStartHotthemeEntity{" + "themeAuth=" + themeAuth
				+ ", themeName='" + themeName + '\'' + ", themeDescp='"
				+ themeDescp + '\'' + ", themeIcon='" + themeIcon + '\''
				+ ", themeId=" + themeId + ", themeNum=" + themeNum
				+ ", themeType=" + themeType + '}';
	}
}
