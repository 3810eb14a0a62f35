package com.velrania.mobinetwork2.network;

import org.apache.http.Header;

/**
 * Interface to expose the response handlers of the
 * internal client http
 */
public interface JsonResponseHandler {
	
	/**
	 * response is a JSONObject or JSONArray; all failures arrive through onFaillure.
	 */
	public void onSuccess(int statusCode, Header[] headers, Object response);

	public void onFaillure(int statusCode, Header[] headers, Object response);
}
