package com.talvimex.locserver.client;

import org.apache.http.client.HttpClient;

/**
 * Builds a {@link LocationClient} that speaks to the location and authentication URLs through
 * the given HttpClient.
 */
public class ClientFactory {
	private final HttpClient mHttpClient;
	private final String mLocationUrl;
	private final String mAuthenticationUrl;

	public ClientFactory(HttpClient httpClient, String locationUrl, String authenticationUrl) {
		mHttpClient = httpClient;
		mLocationUrl = locationUrl;
		mAuthenticationUrl = authenticationUrl;
	}

	public LocationClient create() {
		return new LocationClient(mHttpClient, mLocationUrl, mAuthenticationUrl);
	}
}
