package io.obtetix.suezx;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Lets the interstitial WebView's script close the ad.
 */
public class SuezXInterstitialWebInterface
{
	/** The Interstitial Activity */
	private final SuezXInterstitialActivity interstitialActivity;

	private final Handler handler = new Handler();

	/**
	 * Instantiates a new javascript interface instance.
	 * 
	 * @param interstitialActivity The SuezXInterstitialActivity instance
	 */
	public SuezXInterstitialWebInterface(SuezXInterstitialActivity interstitialActivity)
	{
		this.interstitialActivity = interstitialActivity;
	}

	// 광고 닫기
	@JavascriptInterface
	public void setClose(final String type)
	{
		// Bridge calls arrive on a WebView thread. Posting runs endAnimation() on the looper
		// thread that created this object. type is unused.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				interstitialActivity.endAnimation();
			}
		});
	}
}
