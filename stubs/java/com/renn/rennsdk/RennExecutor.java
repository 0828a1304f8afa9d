package com.renn.rennsdk;

/**
 * Stand-in for the Renren SDK's request callbacks.
 */
public class RennExecutor {
	public interface CallBack {
		public void onSuccess(RennResponse response);

		public void onFailed(String errorCode, String errorMessage);
	}
}
