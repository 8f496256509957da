/*
 * Robolectric tests for SuezXInterstitialAd and SuezXInterstitialActivity against the AdServer
 * process. load clears the events, resets the static response and loads, then waits for the first
 * callback and, on success, for the response as well. show calls showAd and takes the activity
 * intent Robolectric recorded. It then builds SuezXInterstitialActivity from that intent, which
 * reads SuezXInterstitialAd's static fields in onCreate. webView reaches into that activity's
 * views, so tests can check markup, size, clicks and dismissal.
 */
package io.obtetix.suezx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SuezXInterstitialAdTest
{
	private Activity activity;
	private SuezXInterstitialAd interstitial;
	private final RecordingListener listener = new RecordingListener();

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		AdServerStandIn.start();
	}

	@AfterClass
	public static void stopStandIn()
	{
		AdServerStandIn.stop();
	}

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		interstitial = new SuezXInterstitialAd(activity);
		interstitial.setInterstitialListener(listener);
		interstitial.setPublisherId("pub");
	}

	/** Loads an ad and waits until loadAd has stored its response. */
	private String load(String inventoryId) throws InterruptedException
	{
		listener.events.clear();
		// response is static and outlives instances and tests. It is reset so that the wait below
		// cannot be met by an earlier ad.
		SuezXInterstitialAd.response = "";
		interstitial.setInventoryId(inventoryId);
		interstitial.loadAd();
		AdServerStandIn.await(() -> !listener.events.isEmpty());
		// Only a successful load stores a response. Waiting after a failure would run into the 20
		// s timeout.
		if (listener.events.get(0).equals("loaded"))
		{
			AdServerStandIn.await(() -> !SuezXInterstitialAd.response.isEmpty());
		}
		return listener.events.get(0);
	}

	/** Shows the loaded ad and starts the activity that showAd asked for, as the platform would. */
	private SuezXInterstitialActivity show()
	{
		interstitial.showAd();
		// Runs what showAd posted to the main thread before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SuezXInterstitialActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records started activities without launching them, so the activity is built
		// here from the exact intent.
		return Robolectric.buildActivity(SuezXInterstitialActivity.class, intent).setup().get();
	}

	private static WebView webView(SuezXInterstitialActivity shown)
	{
		ViewGroup content = shown.findViewById(android.R.id.content);
		// The first child of the content view is the RelativeLayout from onCreate, and its first
		// child is the WebView.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void loadsOnceAndReportsErrors() throws Exception
	{
		int requests = AdServerStandIn.requests.size();
		interstitial.setInventoryId("inv-html");
		interstitial.loadAd();
		// A second loadAd while the first is in flight must not cause a second request or a second
		// callback. The 300 ms pause gives any extra event time to show up.
		interstitial.loadAd();
		AdServerStandIn.await(() -> !listener.events.isEmpty());
		Thread.sleep(300);
		assertEquals(List.of("loaded"), listener.events);
		assertEquals(requests + 1, AdServerStandIn.requests.size());
		// The interstitial requests /appbanner without the ".tpmn" suffix that the banner uses.
		assertTrue(AdServerStandIn.requests.get(requests).startsWith("GET /appbanner?pi=pub&ii=inv-html&"));

		// A fresh instance has no publisher id. An empty inventory id must then fail as INVALID_ID
		// without reaching AdServer.
		interstitial = new SuezXInterstitialAd(activity);
		assertEquals("INVALID_ID", load(""));
		assertEquals(requests + 1, AdServerStandIn.requests.size());
		interstitial.setPublisherId("pub");
		assertEquals("NO_FILL", load("inv-none"));
	}

	@Test
	public void showsLoadedAdFullOrRegularSize() throws Exception
	{
		// Showing before any load fails with INTERSTITIAL_LOAD_ERROR and starts nothing.
		interstitial.showAd();
		assertEquals(List.of("INTERSTITIAL_LOAD_ERROR"), listener.events);

		assertEquals("loaded", load("inv-json"));
		SuezXInterstitialActivity shown = show();
		WebView full = webView(shown);
		assertEquals(List.of("loaded", "shown"), listener.events);
		String html = shadowOf(full).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.startsWith("<div ") && html.contains(">Stand-in JSON ad</a>"));
		// Full size is the default, so the WebView fills its parent.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, full.getLayoutParams().width);
		// Closing this activity first means the next show starts a new one.
		shown.onBackPressed();

		assertEquals("loaded", load("inv-html"));
		// The size is changed after loading and before showing, which works because onCreate only
		// reads isFullSize when the activity starts.
		interstitial.setFullSize(false);
		WebView regular = webView(show());
		assertEquals(Files.readString(Paths.get("stubs/ads/inv-html.html")), shadowOf(regular).getLastLoadDataWithBaseURL().data);
		float density = activity.getResources().getDisplayMetrics().density;
		// The 320 x 480 dp box in pixels, with the same truncation as the activity uses.
		assertEquals((int) (320 * density), regular.getLayoutParams().width);
		assertEquals((int) (480 * density), regular.getLayoutParams().height);
	}

	@Test
	public void linkReportsClickAndCloseOrBackDismissesOnce() throws Exception
	{
		assertEquals("loaded", load("inv-html"));
		SuezXInterstitialActivity shown = show();
		WebView webView = webView(shown);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://shop.example/offer"));
		// The VIEW intent is started from the interstitial activity, not from the host.
		Intent opened = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example/offer", opened.getDataString());

		((SuezXInterstitialWebInterface) shadowOf(webView).getJavascriptInterface("tpmn_android")).setClose("");
		shadowOf(Looper.getMainLooper()).idle();
		// After the bridge's close, a back press must not report a second dismissal.
		shown.onBackPressed();
		assertTrue(shown.isFinishing());
		assertEquals(List.of("loaded", "shown", "clicked", "dismissed"), listener.events);

		assertEquals("loaded", load("inv-html"));
		shown = show();
		shown.onBackPressed();
		assertTrue(shown.isFinishing());
		// In a second round with no link opened, a back press alone gives exactly one dismissal
		// and no click.
		assertEquals(List.of("loaded", "shown", "dismissed"), listener.events);
	}
}
