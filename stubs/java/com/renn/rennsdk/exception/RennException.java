package com.renn.rennsdk.exception;

/**
 * Stand-in for the Renren SDK's error.
 */
public class RennException extends Exception {
	public RennException(String message) {
		super(message);
	}
}
