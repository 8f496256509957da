/*
 * Stateless static helpers. getRequestParams collects device and app values into the map sent with
 * each ad request, reading telephony, secure settings, connectivity and package data. Text values
 * pass through the private encode, so a null becomes "" and the rest is URL-encoded in UTF-8. The
 * flag-like values dnt and ct are already plain words and are stored unencoded. parseJson turns a
 * JSON body into SuezXAdResponse, NVL serves as the blank check, and checkSelfPermission tests a
 * permission for the current process.
 */
package io.obtetix.suezx;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Device, request, parsing and permission helpers shared by the banner and the interstitial.
 */
public final class SuezXUtils
{
	private static final String TAG = SuezXUtils.class.getSimpleName();

	private SuezXUtils()
	{
	}

	/**
	 * @return the device's default WebView user agent
	 */
	public static String getUserAgent(Context context)
	{
		return WebSettings.getDefaultUserAgent(context);
	}

	/**
	 * @return the device's default WebView user agent, URL-encoded in UTF-8 when encode is true
	 */
	public static String getUserAgent(Context context, boolean encode)
	{
		String userAgent = getUserAgent(context);
		// URLEncoder form encoding turns spaces into "+" and most punctuation into %XX, so for
		// example "Mozilla/5.0 (Linux" becomes "Mozilla%2F5.0+%28Linux".
		return encode ? encode(userAgent) : userAgent;
	}

	/**
	 * @return true when the value is null or blank
	 */
	public static boolean NVL(String value)
	{
		// Also true for whitespace-only text, so " " counts as blank. The banner test expects the
		// id " " to be rejected as INVALID_ID.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Reads the device and app values that the ad requests send, each URL-encoded: cn, udid, dnt,
	 * ct, bundle, av, mcc, mnc and locale.
	 */
	public static Map<String, Object> getRequestParams(Context context)
	{
		Map<String, Object> params = new HashMap<>();

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// With no telephony service, both values become "", which gives empty cn, mcc and mnc
		// instead of a NullPointerException.
		String carrier = telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName();
		String operator = telephonyManager == null ? "" : telephonyManager.getNetworkOperator();
		// The operator string is MCC followed by MNC, and anything shorter than three characters
		// is treated as absent. For "310260", mcc becomes "310" and mnc "260"; for exactly "310",
		// mnc is "".
		if (operator == null || operator.length() < 3)
		{
			operator = "";
		}
		params.put("cn", encode(carrier));
		params.put("mcc", encode(operator.isEmpty() ? "" : operator.substring(0, 3)));
		params.put("mnc", encode(operator.isEmpty() ? "" : operator.substring(3)));

		String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		params.put("udid", encode(udid));
		// dnt is "1" when ANDROID_ID is null or blank, which is the case under Robolectric, where
		// the tests expect "&udid=&dnt=1&".
		params.put("dnt", NVL(udid) ? "1" : "0");

		// Not encoded, since getConnectionType only returns "wifi", "mobile" or "none".
		params.put("ct", getConnectionType(context));
		params.put("bundle", encode(context.getPackageName()));

		String appVersion = "";
		try
		{
			// versionName can be null. encode then turns it into "", the same value that av keeps
			// when the package lookup fails below.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			SuezXLogger.createLog(SuezXLogger.LogLevels.Warn, TAG, "versionName", e.toString());
		}
		params.put("av", encode(appVersion));
		params.put("locale", encode(Locale.getDefault().toString()));

		return params;
	}

	/**
	 * Reads a JSON ad response, {"html": "..."}.
	 */
	public static SuezXAdResponse parseJson(String json) throws JSONException
	{
		// JSONObject throws JSONException when the text is not an object. getString throws it when
		// "html" is missing or null, so the holder never carries a null from here.
		return new SuezXAdResponse(new JSONObject(json).getString("html"));
	}

	/**
	 * @return whether this app holds the permission
	 */
	public static boolean checkSelfPermission(String permission, Context context)
	{
		// The check runs for this process's pid and uid, so it reports the host app's own grants.
		return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
	}

	private static String getConnectionType(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities capabilities = connectivityManager == null ? null
				: connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
		// A null capabilities object is reported as "none", whether the service is missing or
		// there is no active network.
		if (capabilities == null)
		{
			return "none";
		}
		// Wi-Fi is checked first, so a network that has both Wi-Fi and cellular transports reports
		// "wifi".
		if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
		{
			return "wifi";
		}
		// Any other transport, such as Ethernet alone, also reports "none".
		return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile" : "none";
	}

	private static String encode(String value)
	{
		try
		{
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Java requires every platform to support UTF-8, so this branch is not expected to
			// run.
			return "";
		}
	}
}
