package com.renn.rennsdk.param;

/**
 * Stand-in for the Renren SDK's new-feed request: the feed's texts and links.
 */
public class PutFeedParam {
	private String mTitle, mMessage, mDescription, mTargetUrl, mActionName, mActionTargetUrl,
			mSubtitle, mImageUrl;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setTargetUrl(String targetUrl) {
		mTargetUrl = targetUrl;
	}

	public void setActionName(String actionName) {
		mActionName = actionName;
	}

	public void setActionTargetUrl(String actionTargetUrl) {
		mActionTargetUrl = actionTargetUrl;
	}

	public void setSubtitle(String subtitle) {
		mSubtitle = subtitle;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	@Override
	public String toString() {
		return "title=" + mTitle + ", message=" + mMessage + ", description=" + mDescription
				+ ", target=" + mTargetUrl + ", action=" + mActionName + " " + mActionTargetUrl
				+ ", subtitle=" + mSubtitle + ", image=" + mImageUrl;
	}
}
