package com.renn.rennsdk;

import android.os.Handler;
import android.os.Looper;

import com.renn.rennsdk.exception.RennException;
import com.renn.rennsdk.param.PutFeedParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Renren API service: a signed-in feed is kept in feeds and answered, on the main
 * thread, with what was sent; without a sign-in it is refused.
 */
public class RennService {
	public final List<PutFeedParam> feeds = new ArrayList<PutFeedParam>();
	private RennClient mClient;

	RennService(RennClient client) {
		mClient = client;
	}

	public void sendAsynRequest(final PutFeedParam param, final RennExecutor.CallBack callBack)
			throws RennException {
		if (!mClient.isLogin()) {
			throw new RennException("not logged in");
		}
		feeds.add(param);
		// Nothing reaches Renren; the answer is built locally.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new RennResponse(param.toString()));
			}
		});
	}
}
