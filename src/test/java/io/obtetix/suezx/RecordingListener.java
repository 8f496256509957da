/*
 * Implements both listener interfaces and turns each callback into one string in events, so a test
 * can compare the exact sequence with a list. Banner and interstitial share the names "loaded" and
 * "clicked". Failures are recorded as the SuezXError name. A banner failure on another thread gets
 * a suffix, so an assertion that expects a bare name, such as "NO_FILL", fails when the callback
 * was not posted to the main thread.
 */
package io.obtetix.suezx;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the callbacks of a banner or an interstitial as they arrive; a banner failure that
 * arrives off the main thread is marked.
 */
class RecordingListener implements SuezXBannerAd.SuezXBannerListener, SuezXInterstitialAd.SuezXInterstitialListener
{
	/**
	 * CopyOnWriteArrayList because callbacks may arrive on other threads while the test thread
	 * polls and reads the list.
	 */
	final List<String> events = new CopyOnWriteArrayList<>();

	@Override
	public void onBannerLoaded()
	{
		events.add("loaded");
	}

	@Override
	public void onBannerFailed(SuezXError error)
	{
		// For example, NO_FILL reported from a worker thread is stored as "NO_FILL off the main
		// thread".
		events.add(Looper.myLooper() == Looper.getMainLooper() ? error.name() : error.name() + " off the main thread");
	}

	@Override
	public void onBannerClicked()
	{
		events.add("clicked");
	}

	@Override
	public void onBannerClosed()
	{
		events.add("closed");
	}

	@Override
	public void onInterstitialLoaded()
	{
		events.add("loaded");
	}

	@Override
	public void onInterstitialFailed(SuezXError error)
	{
		events.add(error.name());
	}

	@Override
	public void onInterstitialShown()
	{
		events.add("shown");
	}

	@Override
	public void onInterstitialClicked()
	{
		events.add("clicked");
	}

	@Override
	public void onInterstitialDismissed()
	{
		events.add("dismissed");
	}
}
