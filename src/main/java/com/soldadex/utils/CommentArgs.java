package com.soldadex.utils;

import android.view.View;

/**
 * What a row's click needs: the post, its location, the row view, the row's data and its author.
 */
public class CommentArgs {
	public String postid;
	public double gpsX;
	public double gpsY;
	public View attachedView;
	public Object thing;
	public String author;

	/**
	 * For callers that set fields one by one. author is set only this way.
	 */
	public CommentArgs() {
	}

	public CommentArgs(String postid, double gpsX, double gpsY, View attachedView, Object thing) {
		this.postid = postid;
		this.gpsX = gpsX;
		this.gpsY = gpsY;
		this.attachedView = attachedView;
		this.thing = thing;
	}
}
