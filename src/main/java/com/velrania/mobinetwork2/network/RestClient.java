package com.velrania.mobinetwork2.network;

import android.content.Context;
import android.os.Looper;

import com.velrania.mobinetwork2.settings.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {

	// Network timeout
	private final static int DEFAULT_TIMEOUT = 60000;

	// Authentication token set during the use of the application
	private String authToken;
	/**
	 * Query parameter name the token is sent under; it can be changed through setTokenParamName.
	 */
	private String tokenParamName = "auth_token";

	private String baseUrl;
	private Context context;

	/**
	 * Get a synchronous or asynchronous client depending if we're on
	 * the main looper or not.
	 */
	private AsyncHttpClient getClient() {
		AsyncHttpClient contentClient;
		// On the main thread the async client returns at once and calls back later. Elsewhere
		// SyncHttpClient blocks the calling thread until the handler has run, so threads without a
		// looper still get their callbacks.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			contentClient = new AsyncHttpClient(false, 80, 443);
		}
		else {
			contentClient = new SyncHttpClient(false, 80, 443);
		}

		// 60000 ms, so each request gives up after 60 seconds. A new client is built per request,
		// so the timeout is set every time.
		contentClient.setTimeout(DEFAULT_TIMEOUT);
		return contentClient;
	}

	/**
	 * Generic class constructor. Reads the stored access token and
	 * sets the base url.
	 * @param context the context of the calling activity
	 */
	public RestClient(Context context) {
		this.context = context;
		// Reads the stored token; the two-argument constructor overrides it afterwards.
		this.authToken = Settings.getAccessToken(context);
		baseUrl = System.getProperty("mobinetwork.baseUrl", "https://app.service-host.example/api/v1");
	}

	/**
	 * Class constructor
	 * @param context context of the calling activity
	 * @param authToken standard authorization token
	 */
	public RestClient(Context context, String authToken) {
		this(context);
		this.authToken = authToken;
	}

	/**
	 * Get the full url out of the partial url
	 * @param relativeUrl partial url (eg: user/login.json)
	 * @return full url (base url followed by the partial url)
	 */
	private String getAbsoluteUrl(String relativeUrl) {
		// e.g. "me.json" becomes the base url + "/me.json"; a leading slash in relativeUrl would
		// give a double slash.
		return baseUrl + "/" + relativeUrl;
	}

	/**
	 * Set the authentication token
	 * @param authToken that'l be passed to the http client as parameter
	 */
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Set the name of the authentication token (security token) that'l be passed as parameter
	 * to the http client
	 * @param name name of the parameter variable
	 */
	public void setTokenParamName(String name) {
		// Null or empty names are ignored and the previous name stays.
		if (name != null && name.length() != 0)
			tokenParamName = name;
	}

	public void startAuthRequest(String email, String password, JsonResponseHandler handler) {
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(email, password);
		// Builds a Basic Authorization header from email and password encoded as UTF-8; no token
		// is appended to this request.
		Header authenticationHeader = BasicScheme.authenticate(credentials, "UTF-8", false);

		Header[] headers = { authenticationHeader };

		AsyncHttpClient contentClient = getClient();
		contentClient.get(context, getAbsoluteUrl("me.json"), headers, null, new InternalJsonResponseHandler(handler));
	}

	public void startRequest(String method, String path, JSONObject object, JsonResponseHandler handler) {
		startHttpRequestWithToken(method, getAbsoluteUrl(path), object, authToken, handler);
	}

	public void startUnauthRequest(String method, String path, JSONObject object, JsonResponseHandler handler) {
		request(method, getAbsoluteUrl(path), object, handler);
	}

	public void startUnauthRequestWithUrlComplet(String method, String fullUrl, JSONObject object, JsonResponseHandler handler) {
		request(method, fullUrl, object, handler);
	}

	public void imageDownloader(String fullUrl, FileAsyncHttpResponseHandler response) {
		AsyncHttpClient contentClient = getClient();
		contentClient.get(fullUrl, response);
	}

	/**
	 * Internal generic method to encapsulate all of the request logic
	 * @param requestString url that'll be queried
	 * @param object posted object, this is a post request sent by AsyncHttpClient
	 * @param token the security token passed to the authentication page
	 * @param handler handler to get called when the queries returns
	 */
	private void startHttpRequestWithToken(String method, String requestString, JSONObject object, String token, JsonResponseHandler handler) {

		// Append the token; without a token the url is left empty
		if (!token.equals("")) {
			// Appends with "&" when the url already has a query string: "list.json?page=2" becomes
			// "list.json?page=2&auth_token=abc", otherwise "list.json?auth_token=abc".
			if (requestString.contains("?"))
				requestString = requestString + "&" + tokenParamName + "=" + token;
			else
				requestString = requestString + "?" + tokenParamName + "=" + token;
		}
		else {
			requestString = "";
		}

		request(method, requestString, object, handler);
	}

	/**
	 * method must be exactly "GET", "POST", "PUT" or "DELETE" in upper case. Any other value sends
	 * nothing and the handler is never called. GET and DELETE send no body.
	 */
	private void request(String method, String requestString, JSONObject object, JsonResponseHandler handler) {

		StringEntity entity = null;
		// Without an object no body is built and entity stays null.
		if (object != null) {
			try {
				entity = new StringEntity(object.toString(), "UTF-8");
				entity.setContentType("application/json;charset=UTF-8");
				entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json;charset=UTF-8"));
			}
			catch (UnsupportedEncodingException e) {
				try {
					JSONObject json = new JSONObject("\"error\" : \"" + e.getMessage() + "\"");
					handler.onFaillure(-1, null, json);
				}
				catch (JSONException json) {
					json.printStackTrace();
				}
				return;

			}
		}

		// Selecting the request type
		if (method.equals("GET"))
			getClient().get(requestString, null, new InternalJsonResponseHandler(handler));
		else if (method.equals("POST"))
			getClient().post(context, requestString, entity, "application/json", new InternalJsonResponseHandler(handler));
		else if (method.equals("PUT"))
			getClient().put(context, requestString, entity, "application/json", new InternalJsonResponseHandler(handler));
		else if (method.equals("DELETE"))
			getClient().delete(requestString, new InternalJsonResponseHandler(handler));
	}

	/**
	 * Internal class inheriting the standard httphandler
	 * this will only get the response from AsyncHttpClient
	 * and forward it to a single interface exposed
	 * to the service classes.
	 */
	private class InternalJsonResponseHandler extends JsonHttpResponseHandler {

		/**
		 * Receives every result. The failure callbacks below always end in onFaillure, even when
		 * building the JSON fails.
		 */
		private JsonResponseHandler responseHandler;

		public InternalJsonResponseHandler(JsonResponseHandler handler) {
			responseHandler = handler;
		}

		/**
		 * Inherited from JsonHttpResponseHandler
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			responseHandler.onSuccess(statusCode, headers, response);
		}

		/**
		 * Inherited from JsonHttpResponseHandler
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			responseHandler.onSuccess(statusCode, headers, response);
		}

		/**
		 * Inherited from JsonHttpResponseHandler
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

			try {
				if (response == null)
					response = new JSONObject();

				// A missing body is replaced by an empty object so the error text can still be
				// added under "Exception".
				response.put("Exception", e.getLocalizedMessage());
			}
			catch (JSONException ex) { }
			finally {
				// finally makes sure the caller is notified even if put throws.
				responseHandler.onFaillure(statusCode, headers, response);
			}
		}

		/**
		 * Inherited from JsonHttpResponseHandler
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

			JSONObject response = new JSONObject();

			try {
				// Prefers the server's raw body text and falls back to the exception message when
				// the body is null or empty.
				if (responseString != null && responseString.length() > 0)
					response.put("error", responseString);
				else
					response.put("error", throwable.getLocalizedMessage());
			}
			catch (JSONException jsonException) {
			}
			finally {
				responseHandler.onFaillure(statusCode, headers, response);
			}
		}

		/**
		 * Appends {"Exception": message} as the last array element, creating the array if none
		 * came back.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray response) {

			try {
				if (response == null)
					response = new JSONArray();

				response.put(new JSONObject().put("Exception", e.getLocalizedMessage()));
			}
			catch (JSONException ex) {
			}
			finally {
				responseHandler.onFaillure(statusCode, headers, response);
			}
		}
	}
}
