package com.talvimex.locserver.client;

import com.talvimex.estimates.ClientPositionEstimate;
import com.talvimex.geoutils.GeoCoordinates;
import com.talvimex.locserver.client.protocol.LocationQuery;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the location server. Every call is one form-encoded POST answered in plain text:
 * <ul>
 * <li>authentication URL, customer=C: a new user id;</li>
 * <li>authentication URL, customer=C and user=U: a token;</li>
 * <li>location URL, the fields of a {@link LocationQuery} and site=S: "latitude longitude mapId",
 * 404 when no position is known, 401 when the token was not issued by the server.</li>
 * </ul>
 */
public class LocationClient {
	private final HttpClient mHttpClient;
	private final String mLocationUrl;
	private final String mAuthenticationUrl;

	LocationClient(HttpClient httpClient, String locationUrl, String authenticationUrl) {
		mHttpClient = httpClient;
		mLocationUrl = locationUrl;
		mAuthenticationUrl = authenticationUrl;
	}

	public String generateUserId(String customerId) throws RequestFailedException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("customer", customerId));
		return post(mAuthenticationUrl, fields);
	}

	public String signIn(String customerId, String userId) throws RequestFailedException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		fields.add(new BasicNameValuePair("customer", customerId));
		fields.add(new BasicNameValuePair("user", userId));
		return post(mAuthenticationUrl, fields);
	}

	public LocationQuery newQuery(String token) {
		return new LocationQuery(token);
	}

	public ClientPositionEstimate findLocation(LocationQuery query, String siteId)
			throws NoLocationFoundException, RequestFailedException {
		List<NameValuePair> fields = new ArrayList<NameValuePair>(query.getFields());
		fields.add(new BasicNameValuePair("site", siteId));
		String answer = post(mLocationUrl, fields);
		if (answer == null) {
			throw new NoLocationFoundException("No location known for site " + siteId);
		}
		String[] parts = answer.split(" ");
		try {
			return new ClientPositionEstimate(new GeoCoordinates(Double.parseDouble(parts[0]),
					Double.parseDouble(parts[1])), parts[2]);
		} catch (RuntimeException e) {
			throw new RequestFailedException("Unreadable answer: " + answer, false);
		}
	}

	/**
	 * @return the answer's text, or null when the server answered 404
	 */
	private String post(String url, List<NameValuePair> fields) throws RequestFailedException {
		HttpPost post = new HttpPost(url);
		try {
			post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
			HttpResponse response = mHttpClient.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (status == HttpStatus.SC_NOT_FOUND) {
				return null;
			}
			if (status != HttpStatus.SC_OK) {
				throw new RequestFailedException("Server answered " + status + ": " + body,
						status == HttpStatus.SC_UNAUTHORIZED);
			}
			return body;
		} catch (IOException e) {
			throw new RequestFailedException("Server not reachable: " + e, false);
		}
	}
}
