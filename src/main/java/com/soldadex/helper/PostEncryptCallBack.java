package com.soldadex.helper;

/**
 * Receives the key and the secret chosen for a post.
 */
public interface PostEncryptCallBack {
	public void onPostEncrypted(String key, String secret);
}
