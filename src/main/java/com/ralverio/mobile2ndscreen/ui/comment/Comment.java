/*
 * Holds one row of the comment list: author name, text, thumbnail URL, posting label, a count and
 * an error state that the adapter reads to decide whether to show a failure banner.
 */
package com.ralverio.mobile2ndscreen.ui.comment;

import com.ralverio.companionutil.OnlineUserInfo;

public class Comment {

    private String userName;
    private String commentText;
    private String thumbnailUrl;
    private String postedAt;
    private int count;
  	/**
  	 * Starts at NONE with either constructor; only setErrorState changes it.
  	 */
  	private ErrorState errorState = ErrorState.NONE;

  	/**
  	 * In the adapter, SEND_ERROR selects the send-failure message and SERVER_ERROR selects the
  	 * other message.
  	 */
  	public static enum ErrorState { NONE, SEND_ERROR, SERVER_ERROR }

	/**
	 * Builds a comment from online user info. The thumbnail starts as an empty string rather than
	 * null, postedAt also takes the online ID, and count stays 0.
	 */
	public Comment(OnlineUserInfo oui) {
		this.userName = oui.getOnlineId();
		this.commentText = oui.getComment();
		this.thumbnailUrl = "";
		this.postedAt = oui.getOnlineId();
	}

    public Comment(String userName, String commentText, String thumbnailUrl, String postedAt, int count) {
        this.userName = userName;
        this.commentText = commentText;
        this.thumbnailUrl = thumbnailUrl;
        this.postedAt = postedAt;
        this.count = count;
    }

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setErrorState(ErrorState state) {
		this.errorState = state;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getPostedAt() {
		return postedAt;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setCommentText(String userComment) {
		this.commentText = userComment;
	}

	public String getCommentText() {
		return commentText;
	}

	public int getCount() {
		return count;
	}

	public ErrorState getErrorState() {
		return errorState;
	}
}
