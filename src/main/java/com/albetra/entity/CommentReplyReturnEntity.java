package com.albetra.entity;

/**
 * A reply to a nearby comment; it has exactly the fields of SimpleReplyEntity.
 */
public class CommentReplyReturnEntity extends SimpleReplyEntity {
}
