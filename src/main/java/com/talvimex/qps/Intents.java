/*
 * Action strings and extra keys for the broadcasts the positioning services send; extras are keyed
 * by each enum constant's name().
 */
package com.talvimex.qps;

public interface Intents {

	public interface Position {
		public static final String ACTION = "com.talvimex.qps.POSITION";
		
		public static enum Extras {
			LATITUDE,
			LONGITUDE,
			MAP,
			TIME,
			SOURCE
		}
	}

	public interface UnknwownPosition {
		public static final String ACTION = "com.talvimex.qps.UNKNOWN";
		public static enum Extras {
			WIFI_OFF,
			ERROR,
			SOURCE
		}
	}
}
