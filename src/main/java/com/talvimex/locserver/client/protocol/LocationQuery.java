package com.talvimex.locserver.client.protocol;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The readings of one location request, as the form fields that LocationClient posts: the token,
 * then one "gsm" or "wifi" field per transmitter, valued "id:level".
 */
public class LocationQuery {
	private final List<NameValuePair> mFields = new ArrayList<NameValuePair>();

	public LocationQuery(String token) {
		mFields.add(new BasicNameValuePair("token", token));
	}

	public void addGsmCell(long id, double level) {
		mFields.add(new BasicNameValuePair("gsm", id + ":" + level));
	}

	public void addWifiCell(long id, double level) {
		mFields.add(new BasicNameValuePair("wifi", id + ":" + level));
	}

	public List<NameValuePair> getFields() {
		return mFields;
	}
}
