package com.talvimex.locserver.client;

/**
 * The server knows no position for the readings sent.
 */
public class NoLocationFoundException extends Exception {
	NoLocationFoundException(String detailMessage) {
		super(detailMessage);
	}
}
