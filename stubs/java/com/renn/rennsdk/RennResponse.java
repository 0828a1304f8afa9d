package com.renn.rennsdk;

/**
 * Stand-in for the Renren SDK's answer: the text of what was accepted.
 */
public class RennResponse {
	private String mBody;

	public RennResponse(String body) {
		mBody = body;
	}

	@Override
	public String toString() {
		return mBody;
	}
}
