/*
 * Displays the ad that SuezXInterstitialAd has loaded, using only static state on that class:
 * isFullSize chooses the box size, usesCache sets the cache mode, and response holds the markup.
 * That response must be stored before this activity starts. onCreate builds a RelativeLayout with
 * a centred WebView and loads the markup into it. If a JSON response cannot be read, the failure
 * is reported and the activity finishes. A link click goes through openUrl, which reports the
 * click and opens the URL outside the app. A back press or the script bridge goes through
 * endAnimation, which reports the dismissal once, and onDestroy releases the WebView.
 */
package io.obtetix.suezx;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.json.JSONException;

/**
 * Shows the interstitial that SuezXInterstitialAd loaded, full screen or as a 320 x 480 dp box in
 * the middle of the screen. Its view is built in code.
 */
public class SuezXInterstitialActivity extends Activity
{
	private static final String TAG = SuezXInterstitialActivity.class.getSimpleName();

	/** Size of the regular (not full size) interstitial, in dp */
	private static final int REGULAR_WIDTH = 320;
	private static final int REGULAR_HEIGHT = 480;

	/**
	 * Created in onCreate and destroyed in onDestroy, so it is non-null for the whole visible life
	 * of the activity.
	 */
	private WebView interstitialWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		interstitialWebView = createWebView();
		RelativeLayout.LayoutParams webViewParams;
		if (SuezXInterstitialAd.isFullSize)
		{
			webViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		else
		{
			float density = getResources().getDisplayMetrics().density;
			// The dp sizes are converted to pixels and truncated. For example, at density 2.0 the
			// box is 640 x 960 px, and at 1.5 it is 480 x 720 px.
			webViewParams = new RelativeLayout.LayoutParams((int) (REGULAR_WIDTH * density), (int) (REGULAR_HEIGHT * density));
		}
		// The rule applies in both modes, but it only has a visible effect on the regular box,
		// because a MATCH_PARENT view already fills the layout.
		webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		RelativeLayout layout = new RelativeLayout(this);
		layout.addView(interstitialWebView, webViewParams);
		setContentView(layout);

		String response = SuezXInterstitialAd.response;
		try
		{
			// Only json or html is served: json carries the markup in its html field.
			String html = response.startsWith("{") ? SuezXUtils.parseJson(response).getHtml() : response;
			interstitialWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
		catch (JSONException e)
		{
			// Reached when a response that starts with "{" is not valid JSON or has no string
			// "html" field. The listener gets INTERSTITIAL_SHOW_ERROR, and the empty activity
			// closes instead of staying on screen.
			Log.d(TAG, "onCreate - " + e.toString());
			SuezXInterstitialAd.notifyAdFailed(SuezXError.INTERSTITIAL_SHOW_ERROR);
			finish();
		}
	}

	private WebView createWebView()
	{
		WebView webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// As the banner's setUseCache does.
		webSettings.setCacheMode(SuezXInterstitialAd.usesCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		// Clears the WebView's memory and disk cache every time, whatever usesCache says, so an
		// earlier creative is not taken from cache even when caching is on.
		webView.clearCache(true);
		webView.setDrawingCacheEnabled(SuezXInterstitialAd.usesCache);

		// Page script can call the SuezXInterstitialWebInterface object under this name. The tests
		// reach the same object through getJavascriptInterface and call its setClose.
		webView.addJavascriptInterface(new SuezXInterstitialWebInterface(this), "tpmn_android");
		webView.setWebViewClient(new WebViewClient()
		{
			// Also reached on API 24 and later, through the WebResourceRequest variant's default.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The "http" prefix also matches https. Any other scheme falls through to the
				// WebView's default handling and is not reported as a click.
				if (url.startsWith("http") || url.startsWith("market"))
				{
					openUrl(url);
					// Returning true stops the WebView from navigating itself, so the ad page
					// stays shown after the click.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setBackgroundColor(Color.TRANSPARENT);
		return webView;
	}

	private void openUrl(String url)
	{
		Log.d(TAG, "openUrl with " + url);
		// The click is reported before the intent is tried, so it is counted even when no app can
		// open the URL and the exception below is only logged.
		SuezXInterstitialAd.notifyAdClicked();
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Because the flag is added, the target opens in its own task instead of on top of
			// this interstitial's task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e)
		{
			Log.d(TAG, "openUrl - " + e.toString());
		}
	}

	/**
	 * Closes the interstitial with a fade and reports its dismissal once.
	 */
	public void endAnimation()
	{
		// A second call, for example from the script bridge's close followed by a back press,
		// returns here. This keeps notifyAdDismissed to one call per shown ad.
		if (isFinishing())
		{
			return;
		}
		finish();
		// Must follow finish, so that the fade replaces the default exit animation of this
		// activity.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		SuezXInterstitialAd.notifyAdDismissed();
	}

	@Override
	public void onBackPressed()
	{
		endAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// The WebView is destroyed before super.onDestroy, while the activity is still valid.
		interstitialWebView.destroy();
		super.onDestroy();
	}
}
