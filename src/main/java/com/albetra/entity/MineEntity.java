/*
 * Carries a user's profile summary as a serializable value object: id, nickname, avatar, level,
 * push switch, points, experience, post count, and unread forum and comment counts. It has no
 * behaviour beyond accessors. equals and hashCode both cover all ten fields, so any change to a
 * single count makes two snapshots unequal.
 */
package com.albetra.entity;

import java.io.Serializable;

/**
 * Mine首页
 * 
 */

public class MineEntity implements Serializable {

	private int fmuid; // 用户id
	private String nickname; // 用户昵称
	private String profilepic; // 用户头像
	private int level; // 用户等级
	/**
	 * Kept as an int rather than a boolean; nothing here gives meaning to particular values, so
	 * callers decide which number means the switch is on.
	 */
	private int forummsgnopush; // 评论推送开关
	private int points; // 积分
	private int score; // 经验值
	private int postCnt; // 发帖数
	private int unreadForum; // 未读论坛总数
	private int unreadComment; // 未读评论总数

	public int getFmuid() {
		return fmuid;
	}

	public void setFmuid(int fmuid) {
		this.fmuid = fmuid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getProfilepic() {
		return profilepic;
	}

	public void setProfilepic(String profilepic) {
		this.profilepic = profilepic;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getForummsgnopush() {
		return forummsgnopush;
	}

	public void setForummsgnopush(int forummsgnopush) {
		this.forummsgnopush = forummsgnopush;
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getPostCnt() {
		return postCnt;
	}

	public void setPostCnt(int postCnt) {
		this.postCnt = postCnt;
	}

	public int getUnreadForum() {
		return unreadForum;
	}

	public void setUnreadForum(int unreadForum) {
		this.unreadForum = unreadForum;
	}

	public int getUnreadComment() {
		return unreadComment;
	}

	public void setUnreadComment(int unreadComment) {
		this.unreadComment = unreadComment;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MineEntity))
			return false;

		MineEntity that = (MineEntity) o;

		// The eight int fields are checked before the two null-safe string comparisons, so
		// mismatched counts return false without touching the strings.
		return fmuid == that.fmuid
				&& level == that.level
				&& forummsgnopush == that.forummsgnopush
				&& points == that.points
				&& score == that.score
				&& postCnt == that.postCnt
				&& unreadForum == that.unreadForum
				&& unreadComment == that.unreadComment
				&& (nickname != null ? nickname.equals(that.nickname)
						: that.nickname == null)
				&& (profilepic != null ? profilepic.equals(that.profilepic)
						: that.profilepic == null);

	}

	@Override
	public int hashCode() {
		// Seeds the hash with fmuid, then folds the other fields in declaration order with a
		// multiplier of 31. For example, fmuid 1 with both strings null and every other int 0
		// gives 31^9, which exceeds the int range and wraps around; this is harmless for hashing.
		int result = fmuid;
		result = 31 * result + (nickname != null ? nickname.hashCode() : 0);
		result = 31 * result + (profilepic != null ? profilepic.hashCode() : 0);
		result = 31 * result + level;
		result = 31 * result + forummsgnopush;
		result = 31 * result + points;
		result = 31 * result + score;
		result = 31 * result + postCnt;
		result = 31 * result + unreadForum;
		result = 31 * result + unreadComment;
		return result;
	}
}
