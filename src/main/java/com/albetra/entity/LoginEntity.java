package com.albetra.entity;

import java.io.Serializable;

/**
 * The logged-in user as login replies give it; fmuid 0 means nobody is logged in.
 */
public class LoginEntity implements Serializable {
	private int fmuid;
	private String nickname;
	private String profilepic;
	private String weibochannel;
	private int points; // 积分
	private int score; // 经验值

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

	public String getWeibochannel() {
		return weibochannel;
	}

	public void setWeibochannel(String weibochannel) {
		this.weibochannel = weibochannel;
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
}
