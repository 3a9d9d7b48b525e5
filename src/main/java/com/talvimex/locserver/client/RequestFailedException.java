package com.talvimex.locserver.client;

/**
 * The server could not be reached or answered with an error.
 */
public class RequestFailedException extends Exception {
	private final boolean mUnauthorized;

	RequestFailedException(String detailMessage, boolean unauthorized) {
		super(detailMessage);
		mUnauthorized = unauthorized;
	}

	/**
	 * @return true if the server rejected the token
	 */
	public boolean unauthorized() {
		return mUnauthorized;
	}
}
