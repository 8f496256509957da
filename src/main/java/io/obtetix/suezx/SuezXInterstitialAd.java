/*
 * Fetches interstitial markup over HTTPS and then launches SuezXInterstitialActivity. loadAd goes
 * ahead only from IDLE: it sets LOADING and runs the request on a new thread, where
 * createRequestUrl builds the query from the setters and device parameters and getResponse reports
 * through the notify methods. Those methods move the state to LOADED on HTTP 200, back to IDLE on
 * any failure or dismissal, and to SHOWN once the activity is started. Callers must load, wait for
 * onInterstitialLoaded, then call showAd, which requires LOADED and posts the activity start to a
 * handler.
 */
package io.obtetix.suezx;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Loads an interstitial over HTTPS and opens SuezXInterstitialActivity. State, listener, cache
 * and size flags and response are static, so all instances share them.
 */
public final class SuezXInterstitialAd
{
	private static final String TAG = SuezXInterstitialAd.class.getSimpleName();

	private static final String BASE_URL = "https://ads.example";
	private Activity activity;
	/**
	 * Built on the first request and reused after that, so each instance reads the device
	 * parameters once.
	 */
	private Map<String, Object> reqParams = null;

	private String publisherId = "";
	private String inventoryId = "";
	private String userAgent = "";
	private String userAgentEnc = "";

	private String gdpr = "0";
	private String gdprConsent = "0";
	private String yob = "";
	private String gender = "";

	/**
	 * Holds the latest request body. Any request that reaches getResponse and fails overwrites it
	 * with an empty string, because every path other than a completed 200 returns "".
	 */
	@NonNull
	public static String response = "";
	public static boolean isFullSize = true;
	public static boolean usesCache = true;
	public static long lastTimes = 0;
	public static boolean isShown = false;

	/**
	 * Both timeouts are in milliseconds, so connecting and reading each give up after 10 seconds.
	 */
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int SOCKET_TIMEOUT = 10000;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * showAd posts the activity start there.
	 */
	private static final Handler updateHandler = new Handler();

	protected static SuezXInterstitialListener interstitialListener;

	protected enum SuezXInterstitialState
	{
		IDLE, LOADING, LOADED, SHOWN;
	}

	/**
	 * Transitions: IDLE to LOADING in loadAd, LOADING to LOADED on HTTP 200, LOADED to SHOWN once
	 * startActivity returns, and back to IDLE on any failure or dismissal.
	 */
	public static SuezXInterstitialState state;

	public SuezXInterstitialAd(Activity activity)
	{
		this.activity = activity;

		// Each new instance resets the shared state and flags, even while another instance is loading.
		state = SuezXInterstitialState.IDLE;
		isFullSize = true;
		usesCache = true;

		// Two forms are kept: the plain one goes in the User-Agent header, and the one from the
		// true overload is appended as the ua query value.
		userAgent = SuezXUtils.getUserAgent(activity);
		userAgentEnc = SuezXUtils.getUserAgent(activity, true);
	}

	/**
	 * Method to set the SuezX generated Publisher ID.
	 *
	 * @param publisherId - SuezX generated Publisher ID
	 */
	public void setPublisherId(String publisherId)
	{
		this.publisherId = publisherId;
	}

	/**
	 * Method to set the SuezX generated Inventory ID.
	 *
	 * @param inventoryId - SuezX generated inventory ID
	 */
	public void setInventoryId(String inventoryId)
	{
		this.inventoryId = inventoryId;
	}

	/**
	 * Method to set the GDPR Privacy strategy.
	 */
	public void setGdpr(String gdpr)
	{
		this.gdpr = gdpr;
	}

	/**
	 * Method to set the GDPR Consent String.
	 */
	public void setGdprConsent(String gdprConsent)
	{
		this.gdprConsent = gdprConsent;
	}

	/**
	 * Method to set the user's year of birth. Null is ignored.
	 */
	public void setYob(String yob)
	{
		if (yob != null)
		{
			this.yob = yob;
		}
	}

	/**
	 * Method to set the user's gender. Null is ignored.
	 */
	public void setGender(String gender)
	{
		if (gender != null)
		{
			this.gender = gender;
		}
	}

	/**
	 * Method to set the cache available status.
	 */
	public void setUseCache(boolean usesCache)
	{
		SuezXInterstitialAd.usesCache = usesCache;
	}

	/**
	 * Method for selecting the type of interstitial (Regular / Full).
	 */
	public void setFullSize(boolean isFullSize)
	{
		SuezXInterstitialAd.isFullSize = isFullSize;
	}

	/**
	 * A set of interfaces to listen for interstitial events.
	 */
	public interface SuezXInterstitialListener
	{
		void onInterstitialLoaded();

		void onInterstitialFailed(SuezXError suezXError);

		void onInterstitialShown();

		void onInterstitialClicked();

		void onInterstitialDismissed();
	}

	/**
	 * Set an interstitial object to receive interstitial events.
	 *
	 * @param interstitialListener - SuezXInterstitialListener object
	 */
	public void setInterstitialListener(SuezXInterstitialListener interstitialListener)
	{
		SuezXInterstitialAd.interstitialListener = interstitialListener;
	}

	public synchronized void loadAd()
	{
		Log.d(TAG, "loadAd");

		// A load while LOADING, LOADED or SHOWN is dropped with no listener callback; synchronized
		// makes the check and set atomic only against calls on this same instance.
		if (!isIdle())
		{
			return;
		}
		state = SuezXInterstitialState.LOADING;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String reqUrl = createRequestUrl();
				Log.i(TAG, "reqUrl: " + reqUrl);

				// If NVL is true for either ID, no request is sent and INVALID_ID is reported,
				// which also puts the state back to IDLE.
				if (SuezXUtils.NVL(publisherId) || SuezXUtils.NVL(inventoryId))
				{
					notifyAdFailed(SuezXError.INVALID_ID);
				}
				else
				{
					// notifyAdLoaded fires inside getResponse on this worker thread, before the
					// result is assigned here, so a listener reading response in
					// onInterstitialLoaded still sees the previous value.
					response = getResponse(reqUrl);

					// Logcat truncates long lines, so log the response in chunks
					int responseSize = response.length();
					int maxLogSize = 4000;
					if (responseSize <= maxLogSize)
					{
						Log.i(TAG, "response: " + response);
					}
					else
					{
						Log.i(TAG, "response:");
						// For example, a 9,500-character body logs as three chunks: 0-4000,
						// 4000-8000 and 8000-9500.
						for (int i = 0; i < responseSize; i += maxLogSize)
						{
							int end = Math.min(i + maxLogSize, responseSize);
							Log.i(TAG, response.substring(i, end));
						}
					}
				}
			}
		}).start();
	}

	@NonNull
	private String createRequestUrl()
	{
		Log.d(TAG, "createRequestUrl");

		if (reqParams == null)
		{
			reqParams = SuezXUtils.getRequestParams(activity);
		}

		// Values are appended as they are; only the model is URL-encoded, and if encoding throws,
		// the whole dn parameter is left out.
		String reqUrl = BASE_URL + "/appbanner";

		reqUrl += "?pi=" + publisherId;
		reqUrl += "&ii=" + inventoryId;
		reqUrl += "&ua=" + userAgentEnc;
		reqUrl += "&cn=" + reqParams.get("cn");
		reqUrl += "&os=android";
		reqUrl += "&osv=" + Build.VERSION.RELEASE;

		try
		{
			reqUrl += "&dn=" + URLEncoder.encode(Build.MODEL, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e(TAG, e.toString());
		}

		reqUrl += "&udid=" + reqParams.get("udid");
		reqUrl += "&dnt=" + reqParams.get("dnt");
		reqUrl += "&v=" + BuildConfig.appversion;
		reqUrl += "&ct=" + reqParams.get("ct");
		reqUrl += "&bundle=" + reqParams.get("bundle");
		reqUrl += "&av=" + reqParams.get("av");
		reqUrl += "&mcc=" + reqParams.get("mcc");
		reqUrl += "&mnc=" + reqParams.get("mnc");
		reqUrl += "&locale=" + reqParams.get("locale");

		reqUrl += "&gdpr=" + gdpr;
		reqUrl += "&gdpr_consent=" + gdprConsent;
		reqUrl += "&mraid=0";
		reqUrl += "&yob=" + yob;
		reqUrl += "&gender=" + gender;
		reqUrl += "&keywords=";

		return reqUrl;
	}

	@NonNull
	private String getResponse(@NonNull String url)
	{
		HttpsURLConnection conn = null;
		String response = "";
		try
		{
			// Passing null key and trust managers makes init use the installed defaults.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());

			URL urlObj = new URL(url);
			conn = (HttpsURLConnection) urlObj.openConnection();
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(SOCKET_TIMEOUT);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.connect();

			int responseCode = conn.getResponseCode();
			Log.i(TAG, "responseCode: " + responseCode);

			// Only 200 counts as loaded; 204 maps to NO_FILL, and every other code, 404 and 500
			// included, maps to SERVER_ERROR.
			switch (responseCode)
			{
				case 200:
					StringBuilder sb = new StringBuilder();
					// readLine() drops line breaks, so each line gets its own back.
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String str;
					while ((str = br.readLine()) != null)
					{
						sb.append(str).append('\n');
					}
					br.close();

					response = sb.toString();
					notifyAdLoaded();
					break;
				case 204:
					notifyAdFailed(SuezXError.NO_FILL);
					break;
				case 404:
					notifyAdFailed(SuezXError.SERVER_ERROR);
					break;
				case 500:
					notifyAdFailed(SuezXError.SERVER_ERROR);
					break;
				default:
					notifyAdFailed(SuezXError.SERVER_ERROR);
			}
		}
		catch (Exception e)
		{
			// Any exception from connecting, timing out or reading becomes SERVER_ERROR and leaves
			// the empty response.
			notifyAdFailed(SuezXError.SERVER_ERROR);
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}

		return response;
	}

	/**
	 * Display a prepared interstitial ad.
	 */
	public synchronized void showAd()
	{
		Log.d(TAG, "showAd");

		// Calling this before a load finishes reports INTERSTITIAL_LOAD_ERROR, which resets the
		// state to IDLE even while a load is still in flight.
		if (!isLoaded())
		{
			Log.d(TAG, "showAd - !isLoaded");
			notifyAdFailed(SuezXError.INTERSTITIAL_LOAD_ERROR);
			return;
		}

		updateHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Log.d(TAG, "showAd - isLoaded - try start");
					Intent intent = new Intent(activity, SuezXInterstitialActivity.class);
					// NEW_TASK lets the start work outside an activity task, and REORDER_TO_FRONT
					// brings an existing instance of the activity forward instead of stacking
					// another.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivity(intent);
					// SHOWN is set as soon as startActivity returns, and loadAd stays blocked
					// until a dismissal resets the state to IDLE.
					notifyAdShown();
					Log.d(TAG, "showAd - isLoaded try end");
				}
				catch (Exception e)
				{
					Log.d(TAG, "showAd - isLoaded - catch " + e.toString());
					notifyAdFailed(SuezXError.INTERSTITIAL_SHOW_ERROR);
				}
			}
		});
	}

	/**
	 * Each notify method sets the shared state before calling the listener, so a listener that
	 * calls loadAd or showAd from the callback sees the new state.
	 */
	protected static void notifyAdLoaded()
	{
		state = SuezXInterstitialState.LOADED;

		if (interstitialListener != null)
		{
			interstitialListener.onInterstitialLoaded();
		}
	}

	protected static void notifyAdFailed(SuezXError suezXError)
	{
		state = SuezXInterstitialState.IDLE;

		if (interstitialListener != null)
		{
			interstitialListener.onInterstitialFailed(suezXError);
		}
	}

	protected static void notifyAdShown()
	{
		state = SuezXInterstitialState.SHOWN;

		if (interstitialListener != null)
		{
			interstitialListener.onInterstitialShown();
		}
	}

	protected static void notifyAdClicked()
	{
		if (interstitialListener != null)
		{
			interstitialListener.onInterstitialClicked();
		}
	}

	protected static void notifyAdDismissed()
	{
		state = SuezXInterstitialState.IDLE;

		if (interstitialListener != null)
		{
			interstitialListener.onInterstitialDismissed();
		}
	}

	private boolean isIdle()
	{
		return state == SuezXInterstitialState.IDLE;
	}

	private boolean isLoaded()
	{
		return state == SuezXInterstitialState.LOADED;
	}
}
