/*
 * Tracks internet reachability in the background and also offers a JSON-object test. A timer
 * repeatedly fetches a check page and sets a shared volatile flag by whether the page body
 * contains a marker string, and isOnline reads that flag. The flag stays false until
 * startConnectivityCheckerTimer has run and a check succeeds.
 */
package com.velrania.mobinetwork2.tools;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools
{

	private final static int HTTP_PORT = 80;
	private final static int HTTPS_PORT = 443;
	private final static int HTTP_CLIENT_TIMEOUT = 30000;
	
	private final static int TIMER_DELAY = 5000;
	private static Timer timer;
	/**
	 * A system property read once at class load can override this.
	 */
	private static String kConnectivityCheckBaseURL = System.getProperty("mobinetwork.connectivityCheckUrl", "https://www.apple.com/library/test/success.html");
	private static String kSuccessBodyString = "<TITLE>Success</TITLE>";
	private static volatile Boolean internetActive = false;
	
	////////////////
	// Private methods
	
	private static AsyncHttpClient getClient()
	{
		AsyncHttpClient client;
		
		// The timer thread has no looper, so checks get a blocking SyncHttpClient that runs the
		// request and its handler on that thread.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			client = new AsyncHttpClient(false, HTTP_PORT, HTTPS_PORT);
		}
		else
		{
			client = new SyncHttpClient(false, HTTP_PORT, HTTPS_PORT);
		}
		
		client.setTimeout(HTTP_CLIENT_TIMEOUT);
		return client;
	}
	
	// Class cannot be instantiated
	private Tools()
	{
	}
	
	////////////////
	// Methods
	
	public static Boolean isJSON(String string)
	{
		// Only object text passes; array text such as "[1]" makes the constructor throw, so this
		// returns false.
		try
		{
			new JSONObject(string);
		}
		catch (JSONException e)
		{
			return false;
		}
		
		return true;
	}
	
	public static boolean isOnline()
	{
		return internetActive;
	}
	
	
	
	private static TimerTask timerTask = new TimerTask()
	{
		@Override
		public void run()
		{
			Tools.getClient().get(kConnectivityCheckBaseURL, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
				{
					try
					{
						String response = new String(responseBody, "UTF-8");
						if (response.contains(kSuccessBodyString))
						{
							internetActive = true;
						}
						else
						{
							internetActive = false;
						}
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
						internetActive = false;
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					internetActive = false;
				}
			});
		}
	};
	
	public static void startConnectivityCheckerTimer()
	{
		// A call made after the timer exists returns early, so the shared task is scheduled only
		// once.
		if(timer != null)
		{
			return;
		}
		
		timer = new Timer();
		// The first check runs immediately, then every 5 seconds; a check blocked for up to the
		// 30-second timeout delays the runs after it.
		timer.scheduleAtFixedRate(timerTask, 0, TIMER_DELAY);
		
	}
	
}
