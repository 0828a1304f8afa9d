package com.soldadex.helper;

/**
 * Receives both the encrypted and original text of a post.
 */
public interface PostEncryptCallBack {
	public void onPostEncrypted(String cipherText, String clearText);
}
