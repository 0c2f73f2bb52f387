/*
 * The overridden position and floor accessors use position2 and floor2, and the content accessors
 * use a field that hides the inherited one, so these values are kept apart from the ones
 * DetailPostEntity.writeToParcel writes.
 */
package com.albetra.feimaor.circle.entity;

public class MyCommentPostEntity extends DetailPostEntity {
	private int position2;
	private int floor2;
	private String content;
	
	@Override
	public final int getPosition() {
		return position2;
	}
	
	@Override
	public final void setPosition(int position) {
		position2 = position;
	}
	
	@Override
	public final int getFloor() {
		return floor2;
	}
	
	@Override
	public final void setFloor(int floor) {
		floor2 = floor;
	}
	
	public final String getContent() {
		return content;
	}
	
	public final void setContent(String content) {
		this.content = content;
	}
}
