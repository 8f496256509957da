/*
 * Robolectric tests for SuezXBannerAd against the AdServer process, which is started once for the
 * class. Each test gets a fresh activity with the three network permissions granted and a new
 * banner that reports to a RecordingListener. The load helper sets the ids, calls loadAd and
 * returns the first event. Tests then read the WebView's loaded markup through its shadow and the
 * request line that AdServer printed. They cover request parameters, HTML and JSON rendering,
 * error mapping, layout attributes, the AdViewUpdater refresh thread, visibility, clicks, the
 * script close bridge and the permission dialog.
 */
package io.obtetix.suezx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SuezXBannerAdTest
{
	/**
	 * The permissions granted in setUp. missingPermissionIsDeniedWithDialog revokes the Wi-Fi one
	 * to reach the denial path.
	 */
	private static final String[] PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE};

	private Activity activity;
	private SuezXBannerAd banner;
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
		// Granted before the banner is built, so its permission check passes in every test except
		// the one that denies a permission.
		shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
		banner = new SuezXBannerAd(activity);
		banner.setBannerListener(listener);
	}

	@After
	public void tearDown()
	{
		// Called after each test, including tests that replace the banner or already destroyed it,
		// so no refresh thread outlives its test.
		banner.destroy();
	}

	private String load(String inventoryId) throws InterruptedException
	{
		// Cleared so that get(0) is the first event of this load and not one left over from an
		// earlier load.
		listener.events.clear();
		banner.setPublisherId("pub");
		banner.setInventoryId(inventoryId);
		banner.loadAd();
		AdServerStandIn.await(() -> !listener.events.isEmpty());
		return listener.events.get(0);
	}

	private WebView webView()
	{
		// The banner holds its WebView as its first child.
		return (WebView) banner.getChildAt(0);
	}

	@Test
	public void loadsAndRendersHtmlAndJsonAds() throws Exception
	{
		assertEquals("loaded", load("inv-html"));
		String html = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
		// A plain HTML response reaches the WebView unchanged, byte for byte equal to the creative
		// file.
		assertEquals(Files.readString(Paths.get("stubs/ads/inv-html.html")), html);

		// AdServer prints one request line per request, so the last entry belongs to this load.
		String request = AdServerStandIn.requests.get(AdServerStandIn.requests.size() - 1);
		// The query starts with pi, ii, ua and cn in that order, and ua must match the encoded
		// user agent exactly.
		assertTrue(request, request.startsWith("GET /appbanner.tpmn?pi=pub&ii=inv-html&ua=" + SuezXUtils.getUserAgent(activity, true) + "&cn="));
		// These are the values SuezXUtils.getRequestParams produces under Robolectric: no
		// ANDROID_ID gives an empty udid and dnt=1, the connection is cellular, the package is the
		// library's own, there is no operator, so mcc and mnc are empty, and the locale is en_US.
		for (String param : new String[] {"&udid=&dnt=1&", "&ct=mobile&", "&bundle=io.obtetix.suezx&", "&mcc=&mnc=&locale=en_US&"})
		{
			assertTrue(request, request.contains(param));
		}

		assertEquals("loaded", load("inv-json"));
		String json = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
		// For a JSON creative, only its html field is rendered, which starts with a div.
		assertTrue(json, json.startsWith("<div ") && json.contains(">Stand-in JSON ad</a>"));
	}

	@Test
	public void reportsInvalidIdsNoFillAndUnknownBodies() throws Exception
	{
		// A blank id fails before any network call, so AdServer's request count must not change.
		int requests = AdServerStandIn.requests.size();
		assertEquals("INVALID_ID", load(" "));
		assertEquals(requests, AdServerStandIn.requests.size());

		// AdServer answers 204 when stubs/ads has no file for the id, and that becomes NO_FILL.
		// The inv-text creative is served but the banner cannot use it, which becomes
		// SERVER_ERROR.
		assertEquals("NO_FILL", load("inv-none"));
		assertEquals("SERVER_ERROR", load("inv-text"));
	}

	@Test
	public void takesLayoutAttributes() throws Exception
	{
		// The values checked below come from this layout's attributes: a 120 s refresh, publisher
		// "layout-publisher", inventory "inv-json", a 90 dp height, and caching off.
		banner = (SuezXBannerAd) LayoutInflater.from(activity).inflate(R.layout.banner_attributes, null);
		banner.setBannerListener(listener);
		assertEquals(120, banner.getRefreshInterval());
		banner.setRefreshInterval(5);
		// A requested 5 s interval is stored as 20 s.
		assertEquals(20, banner.getRefreshInterval());

		banner.loadAd();
		AdServerStandIn.await(() -> listener.events.contains("loaded"));
		String request = AdServerStandIn.requests.get(AdServerStandIn.requests.size() - 1);
		assertTrue(request, request.contains("?pi=layout-publisher&ii=inv-json&"));
		// The 90 dp layout height, converted to pixels with the same truncation the library uses.
		assertEquals((int) (90 * activity.getResources().getDisplayMetrics().density), webView().getLayoutParams().height);
		assertEquals(WebSettings.LOAD_NO_CACHE, webView().getSettings().getCacheMode());
	}

	private static Set<Thread> updaters()
	{
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("AdViewUpdater")).collect(Collectors.toSet());
	}

	@Test
	public void refreshControllerLoadsAttachedBannerUntilDestroyed() throws Exception
	{
		// Snapshot of the AdViewUpdater threads left by earlier tests, so only the thread this
		// banner starts is counted.
		Set<Thread> before = updaters();
		banner.setPublisherId("pub");
		banner.setInventoryId("inv-html");
		// No loadAd call here: attaching the banner to a window is what starts its single refresh
		// thread and the first load.
		activity.setContentView(banner);

		AdServerStandIn.await(() -> listener.events.contains("loaded"));
		Set<Thread> started = updaters();
		started.removeAll(before);
		assertEquals(1, started.size());

		banner.destroy();
		Thread updater = started.iterator().next();
		// After destroy, that thread must end within 5 seconds.
		updater.join(5000);
		assertFalse(updater.isAlive());
	}

	@Test
	public void bannerHiddenBeforeItWasShownLoadsOnceShown() throws Exception
	{
		banner.setPublisherId("pub");
		banner.setInventoryId("inv-html");
		banner.setVisibility(View.GONE);
		activity.setContentView(banner);
		// The banner was hidden before it ever showed and then paused. Making it visible must
		// still trigger a load.
		banner.pause();
		banner.setVisibility(View.VISIBLE);
		AdServerStandIn.await(() -> listener.events.contains("loaded"));
	}

	@Test
	public void linkOpensBrowserAndReportsClick() throws Exception
	{
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
		// A fake browser activity that accepts https VIEW intents is registered, so getPackagename
		// has a package to resolve.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("https");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
		assertEquals("com.android.browser", banner.getPackagename());

		assertEquals("loaded", load("inv-html"));
		// The banner's WebViewClient must take over the https link. That records a click after the
		// load and starts a VIEW intent aimed at the resolved browser package.
		assertTrue(shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "https://shop.example/offer"));

		assertEquals(List.of("loaded", "clicked"), listener.events);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://shop.example/offer", opened.getDataString());
		assertEquals("com.android.browser", opened.getPackage());
	}

	@Test
	public void scriptBridgeClosesBanner() throws Exception
	{
		assertEquals("loaded", load("inv-html"));
		// The test takes the bridge object that page script would call and invokes setClose
		// directly.
		SuezXBannerWebInterface bridge = (SuezXBannerWebInterface) shadowOf(webView()).getJavascriptInterface("tpmn_android");
		bridge.setClose("");
		// Closing posts a "closed" event and hides the banner with GONE.
		AdServerStandIn.await(() -> listener.events.contains("closed"));
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void missingPermissionIsDeniedWithDialog() throws Exception
	{
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		// The denial is reported even with an empty id, so the permission check comes before id
		// validation. An alert dialog must also be on screen.
		assertEquals("PERMISSION_DENIED", load(""));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
