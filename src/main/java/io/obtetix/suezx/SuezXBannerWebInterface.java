package io.obtetix.suezx;

import android.os.Handler;
import android.webkit.JavascriptInterface;

/**
 * Called by the banner WebView's script to close the ad.
 */
public class SuezXBannerWebInterface
{
	/** The banner ad */
	private final SuezXBannerAd banner;

	private final Handler handler = new Handler();

	/**
	 * Instantiates a new javascript interface instance.
	 * 
	 * @param banner The SuezXBannerAd instance
	 */
	public SuezXBannerWebInterface(SuezXBannerAd banner)
	{
		this.banner = banner;
	}

	// 광고 닫기
	@JavascriptInterface
	public void setClose(final String type)
	{
		// Bridge methods run on a WebView thread, so viewClose() is posted to this Handler's
		// looper. type is ignored.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				banner.viewClose();
			}
		});
	}
}
