/*
 * Holds one comment's fields, copied out of either a CommentInfo or a CommentInfoResponse. Both
 * constructors read the same five values and then call a check that does nothing. The icon URL is
 * returned by getUserId, which CommentAdapter uses as its thumbnail map key.
 */
package com.ralverio.mobile2ndscreen.comment;

import com.ralverio.companionutil.CommentInfo;
import com.ralverio.companionutil.CommentInfoResponse;

/**
 * Stores comments.
 */
public class CommentData {

    private String mUserName;
    private String mComment;
    private long mCommentNo;
    /**
     * This value is in seconds, since RelativeTimeFormatter.formatTimestamp multiplies it by 1000
     * before use.
     */
    private long mPostTime;
    private String mIconUrl;

    /**
     * Constructor
     */
    public CommentData(CommentInfo commentInfo) {
        mUserName = commentInfo.getUserName();
        mComment  = commentInfo.getComment();
        mCommentNo = commentInfo.getCommentNo();
        mPostTime = commentInfo.getPostTime();
        mIconUrl  = commentInfo.getIconUrl();
        validate(mComment);
    }

    /**
     * Constructor
     */
    public CommentData(CommentInfoResponse commentInfo) {
        mUserName = commentInfo.getUserName();
        mComment  = commentInfo.getComment();
        mCommentNo = commentInfo.getCommentNo();
        mPostTime = commentInfo.getPostTime();
        mIconUrl  = commentInfo.getIconUrl();
        validate(mComment);
    }

    /**
     * Performs no checks.
     */
    private void validate(final String theComment) {
    }

    /**
     * Get icon url
     */
    public String getUserId() {
        // CommentAdapter treats null here as no thumbnail and uses any other value as its bitmap
        // map key.
        return mIconUrl;
    }

    /**
     * Get username
     */
    public String getUserName() {
        return mUserName;
    }

    public String getComment() {
        return this.mComment;
    }

    public long getCommentNo() {
        return this.mCommentNo;
    }

    public long getPostTime() {
        return this.mPostTime;
    }
}
