/*
 * A test that is run by hand. It starts AdServer, runs SuezXExampleActivity through its lifecycle
 * and prints the logged callbacks and the markup both WebViews received. The order matters:
 * permissions are granted before setup, the launcher waits for both the banner load and the
 * interstitial shown lines, and only then is the recorded interstitial intent turned into an
 * activity. AdServer is stopped in a finally block, so the separate JVM exits even when an
 * assertion or timeout fails.
 */
package io.obtetix.suezx.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import io.obtetix.suezx.AdServerStandIn;
import io.obtetix.suezx.R;
import io.obtetix.suezx.SuezXInterstitialActivity;

/**
 * Runs SuezXExampleActivity under Robolectric against the ad-server stand-in and prints what the
 * app's listeners heard and the markup that each WebView was handed. Not part of the test suite:
 * mvn -B -q test -Dtest=SuezXExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class SuezXExampleLauncher
{
	@Test
	public void run() throws Exception
	{
		AdServerStandIn.start();
		try
		{
			// The activity is built without setup, so permissions can be granted before onCreate
			// starts the loads.
			ActivityController<SuezXExampleActivity> host = Robolectric.buildActivity(SuezXExampleActivity.class);
			// The host app's manifest holds these permissions.
			shadowOf(host.get().getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
			host.setup();

			// logged() rebuilds the joined log on every poll, so each check sees lines added since
			// the last one.
			AdServerStandIn.await(() -> logged().contains("banner: onBannerLoaded") && logged().contains("interstitial: onInterstitialShown"));
			// The platform starts the activity that showAd asked for.
			Intent shown = shadowOf(host.get()).getNextStartedActivity();
			// Robolectric only records the intent from showAd, so the activity is created here.
			// Its onCreate loads the markup.
			SuezXInterstitialActivity interstitial = Robolectric.buildActivity(SuezXInterstitialActivity.class, shown).setup().get();

			System.out.println(logged());
			ViewGroup banner = host.get().findViewById(R.id.banner);
			// The banner keeps its WebView as its first child.
			System.out.println("banner markup: " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data);
			ViewGroup content = interstitial.findViewById(android.R.id.content);
			// The content view holds the RelativeLayout built in onCreate, and the WebView is that
			// layout's first child.
			WebView interstitialView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
			System.out.println("interstitial markup: " + shadowOf(interstitialView).getLastLoadDataWithBaseURL().data);
			// Runs the host through onDestroy, which destroys the banner.
			host.pause().stop().destroy();
		}
		finally
		{
			AdServerStandIn.stop();
		}
	}

	private static String logged()
	{
		// Messages are joined with newlines, so contains checks in run match whole callback lines.
		StringBuilder lines = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SuezXExampleActivity.TAG))
		{
			lines.append(item.msg).append('\n');
		}
		return lines.toString();
	}
}
