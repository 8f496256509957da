/*
 * A sample host activity. It inflates a layout that holds a banner, adds logging listeners to it
 * and to an interstitial, and shows the interstitial as soon as it has loaded. Every callback is
 * logged under TAG, which is how SuezXExampleLauncher finds out what happened. The banner is
 * destroyed in onDestroy.
 */
package io.obtetix.suezx.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.obtetix.suezx.R;
import io.obtetix.suezx.SuezXBannerAd;
import io.obtetix.suezx.SuezXError;
import io.obtetix.suezx.SuezXInterstitialAd;

/**
 * The app's part: a banner in the layout, and an interstitial that is shown once it has loaded.
 */
public class SuezXExampleActivity extends Activity
{
	/**
	 * Package-visible so that SuezXExampleLauncher can filter the log by this tag.
	 */
	static final String TAG = "SuezXExample";

	private SuezXBannerAd banner;
	private SuezXInterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suezx_example);

		// The banner and its ids come from R.layout.suezx_example. Only the listener is set in
		// code.
		banner = findViewById(R.id.banner);
		banner.setBannerListener(new SuezXBannerAd.SuezXBannerListener()
		{
			public void onBannerLoaded()
			{
				Log.i(TAG, "banner: onBannerLoaded");
			}

			public void onBannerFailed(SuezXError error)
			{
				Log.i(TAG, "banner: onBannerFailed " + error.name());
			}

			public void onBannerClicked()
			{
				Log.i(TAG, "banner: onBannerClicked");
			}

			public void onBannerClosed()
			{
				Log.i(TAG, "banner: onBannerClosed");
			}
		});

		// The listener is set before loadAd below, so the load callback cannot arrive before there
		// is a listener to receive it.
		interstitial = new SuezXInterstitialAd(this);
		interstitial.setPublisherId("example-publisher");
		interstitial.setInventoryId("inv-json");
		interstitial.setInterstitialListener(new SuezXInterstitialAd.SuezXInterstitialListener()
		{
			public void onInterstitialLoaded()
			{
				Log.i(TAG, "interstitial: onInterstitialLoaded");
				// Showing from the load callback is valid here because the response has been
				// stored by then.
				interstitial.showAd();
			}

			public void onInterstitialFailed(SuezXError error)
			{
				Log.i(TAG, "interstitial: onInterstitialFailed " + error.name());
			}

			public void onInterstitialShown()
			{
				Log.i(TAG, "interstitial: onInterstitialShown");
			}

			public void onInterstitialClicked()
			{
				Log.i(TAG, "interstitial: onInterstitialClicked");
			}

			public void onInterstitialDismissed()
			{
				Log.i(TAG, "interstitial: onInterstitialDismissed");
			}
		});
		interstitial.loadAd();
	}

	@Override
	protected void onDestroy()
	{
		// Destroying the banner before super.onDestroy ends its refresh work along with the
		// activity.
		banner.destroy();
		super.onDestroy();
	}
}
