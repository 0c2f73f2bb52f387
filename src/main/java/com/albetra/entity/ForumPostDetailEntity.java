/*
 * Groups a post's detail, its reply count and its reply list, with value equality over all three
 * fields. equals and hashCode use the same three fields, so equal objects always produce equal
 * hash codes.
 */
package com.albetra.entity;

import java.util.ArrayList;

public class ForumPostDetailEntity {
	private PostDetailEntity postdetail;
	private int totalreply;
	private ArrayList<ReplyEntity> replylist;

	public PostDetailEntity getPostdetail() {
		return postdetail;
	}

	public void setPostdetail(PostDetailEntity postdetail) {
		this.postdetail = postdetail;
	}

	public int getTotalreply() {
		return totalreply;
	}

	public void setTotalreply(int totalreply) {
		this.totalreply = totalreply;
	}

	public ArrayList<ReplyEntity> getReplylist() {
		return replylist;
	}

	public void setReplylist(ArrayList<ReplyEntity> replylist) {
		this.replylist = replylist;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ForumPostDetailEntity))
			return false;

		ForumPostDetailEntity that = (ForumPostDetailEntity) o;

		if (totalreply != that.totalreply)
			return false;
		// Null-aware comparison: two nulls match, while a null on only one side returns false.
		if (postdetail != null ? !postdetail.equals(that.postdetail) : that.postdetail != null)
			return false;
		return !(replylist != null ? !replylist.equals(that.replylist) : that.replylist != null);

	}

	@Override
	public int hashCode() {
		// For example, with both references null and totalreply 5, the steps give 0, then
		// 31*0+5=5, then 31*5+0=155.
		int result = postdetail != null ? postdetail.hashCode() : 0;
		result = 31 * result + totalreply;
		result = 31 * result + (replylist != null ? replylist.hashCode() : 0);
		return result;
	}
}
