/*
 * Checked error a positioning source throws when it cannot produce an estimate.
 */
package com.talvimex.qps;

class PositioningException extends Exception {
	PositioningException(String detailMessage) {
		super(detailMessage);
	}
}
