/*
 * Shows a banner ad inside a WebView hosted by this RelativeLayout. Settings come from setters or
 * from XML attributes read in the constructor. loadAd creates the WebView and
 * SuezXBannerController if they are missing, builds a GET query from these fields plus device
 * values from SuezXUtils, fetches it on a worker thread, and posts the returned HTML (or JSON
 * wrapping HTML) back through updateHandler for rendering. Attach, detach, visibility, pause and
 * resume all call bannerController.viewAd. Link taps inside the creative become external
 * ACTION_VIEW intents. Failure callbacks are always posted through updateHandler; the other
 * callbacks run on whichever thread triggers them.
 */
package io.obtetix.suezx;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Tpmn SuezX Mobile Banner Ad(app).
 */
public class SuezXBannerAd extends RelativeLayout {
    private static final String TAG = SuezXBannerAd.class.getSimpleName();
    public static final String BASE_URL = "https://ad.tpmn.io";

    /**
     * Exists only after initialize succeeds, and destroy and viewClose set it back to null, so
     * every lifecycle hook checks it for null first.
     */
    private SuezXBannerController bannerController;

    /**
     * Filled on the first createRequestUrl call and reused afterwards, so device values are read
     * once per view instance.
     */
    private Map<String, Object> reqParams = null;

    private String publisherId = "";
    private String inventoryId = "";
    /**
     * userAgent goes out as the HTTP User-Agent header; userAgentEnc, the variant from
     * getUserAgent(..., true), goes into the query string and becomes the WebView's own user
     * agent.
     */
    private String userAgent = "";
    private String userAgentEnc = "";
    private String userId = "";
    private String gdpr = "0";
    private String gdprConsent = "0";
    private String yob = "";
    private String gender = "";

    /**
     * Height in density-independent units; getDensityPixel converts it to pixels whenever layout
     * params are built.
     */
    private int adHeight = 50;
    /**
     * This default of 30 bypasses the clamp, but every later value passes through
     * setRefreshInterval and stays within 20 to 120.
     */
    private int refreshInterval = 30;
    private boolean autoRefresh = true;

    /**
     * Set by onAttachedToWindow, which already calls initialize, so loadAd only initializes by
     * itself while the view is detached.
     */
    private boolean isAttached = false;
    /**
     * Mirrors the view's own visibility; the constructor seeds it and setVisibility keeps it
     * current. Exposed through isInForeground.
     */
    private boolean isVisible = false;
    private boolean usesCache = false;

    private WebView bannerWebView;

    private SuezXBannerListener bannerListener;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, normally
     * the main thread. Worker-thread results reach the WebView and the listener through it.
     */
    private final Handler updateHandler = new Handler();

    /**
     * setLayer acts only when both reflective handles are non-null.
     */
    private static Method mWebView_SetLayerType = null;
    private static Field mWebView_LAYER_TYPE_SOFTWARE = null;

    /** Connection Timeout */
    public static final int CONNECTION_TIMEOUT = 10000;
    /** Read data to complete timeout */
    public static final int SOCKET_TIMEOUT = 10000;

    public SuezXBannerAd(Context context) {
        this(context, null, 0);
    }

    public SuezXBannerAd(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * XML attributes are applied before the WebView exists, so setAdHeight and setUseCache only
     * store their values here, and createWebView and initialize pick them up later.
     */
    public SuezXBannerAd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            setParams(context, attrs);
        }
        userAgent = SuezXUtils.getUserAgent(getContext());
        userAgentEnc = SuezXUtils.getUserAgent(getContext(), true);
        isVisible = getVisibility() == VISIBLE;
    }

    public void setPublisherId(final String publisherId) {
        this.publisherId = publisherId;
    }

    public void setInventoryId(final String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public void setGdpr(String gdpr){
        this.gdpr = gdpr;
    }

    public void setGdprConsent(String gdprConsent){
        this.gdprConsent = gdprConsent;
    }

    public void setYob(final String yob) {
        if (yob != null) {
            this.yob = yob;
        }
    }

    public void setGender(final String gender) {
        if (gender != null) {
            this.gender = gender;
        }
    }

    public void setBannerListener(final SuezXBannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * Before initialize, only the field changes. Afterwards the WebView's layout params are
     * replaced; for example, 50 at density 2.0 gives a height of 100 px, centred.
     */
    public void setAdHeight(final int adHeight) {
        this.adHeight = adHeight;

        synchronized (this) {
            try{
                if(bannerWebView != null) {
                    FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDensityPixel(this.adHeight));
                    webViewParams.gravity = Gravity.CENTER;
                    bannerWebView.setLayoutParams(webViewParams);
                }
            }catch (Exception e){
            }
        }
    }

    /**
     * Both branches clear the WebView cache. If no WebView exists yet, createWebView applies the
     * same settings from usesCache when it builds one.
     */
    public void setUseCache(boolean useCache) {
        usesCache = useCache;
        if(bannerWebView != null) {
            if(usesCache) {
                bannerWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                bannerWebView.clearCache(true);
                bannerWebView.setDrawingCacheEnabled(true);
            } else {
                bannerWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                bannerWebView.clearCache(true);
                bannerWebView.setDrawingCacheEnabled(false);
            }
        }
    }

    public void setRefreshInterval(final int refreshInterval) {
        // Clamps to the range 20..120; for example, 10 becomes 20, 200 becomes 120, and 45 stays
        // 45.
        this.refreshInterval = refreshInterval < 20 ? 20 : refreshInterval > 120 ? 120 : refreshInterval;
    }

    /**
     * Initialization runs on the calling thread, because it creates views. Only URL building, the
     * network fetch and logging run on the new thread, and renderAd posts the rendering back.
     */
    public void loadAd() {
        Log.d(TAG, "loadAd");

        if (!isAttached && (bannerController == null || bannerWebView == null)) {
            initialize();
        }

        new Thread(new Runnable(){
            public void run() {
                String reqUrl = createRequestUrl();
                Log.i(TAG, "reqUrl: " + reqUrl);

                // The IDs are checked only after the URL is built. If SuezXUtils.NVL returns true
                // for either one, INVALID_ID is reported and no request is sent.
                if (SuezXUtils.NVL(publisherId) || SuezXUtils.NVL(inventoryId)) {
                    notifyAdFailed(SuezXError.INVALID_ID);
                    return;
                }

                // getResponse returns "" for every non-200 status or exception, after already
                // posting a failure, so renderAd returns quietly on "" instead of reporting a
                // second time.
                String response = getResponse(reqUrl);

                // Long bodies are logged in slices of at most 4000 characters; for example, 9000
                // characters log as 0-4000, 4000-8000 and 8000-9000.
                int maxLogSize = 4000;
                int responseLen = response.length();

                if (responseLen <= maxLogSize) {
                    Log.i(TAG, "response: " + response);
                } else {
                    Log.i(TAG, "response:");
                    for (int i = 0; i < responseLen; i += maxLogSize) {
                        int end = Math.min(i + maxLogSize, responseLen);
                        Log.i(TAG, response.substring(i, end));
                    }
                }
                renderAd(response);
            }
        }).start();
    }

    /**
     * Synchronized so the attach path and the loadAd path cannot both build views. After a
     * permission failure it returns with the WebView and controller still null, so the next attach
     * or loadAd tries again. Each piece is created only if it is null, so a repeat call fills in
     * only what is missing.
     */
    private synchronized void initialize() {
        Log.d(TAG, "initialize");

        setFocusable(true);
        setFocusableInTouchMode(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        if (!checkPermission()) {
            notifyAdFailed(SuezXError.PERMISSION_DENIED);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Tpmn Android SDK")
                    .setMessage("Ensure that you add the INTERNET, ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE permissions in your AndroidManifest.xml")
                    .setCancelable(false)
                    .show();

            return;
        }

        if (bannerWebView == null) {
            bannerWebView = createWebView(this);
            FrameLayout.LayoutParams webViewParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDensityPixel(this.adHeight));
            webViewParams.gravity = Gravity.CENTER;
            addView(bannerWebView, webViewParams);
        }

        if (bannerController == null) {
            bannerController = new SuezXBannerController(this);
            // The new controller is told right away that the ad is viewable.
            bannerController.viewAd(true);
        }
    }

    private WebView createWebView(SuezXBannerAd ad) {
        Log.d(TAG, "createWebView");

        // Skips drawing while either dimension is zero, for example before the first layout pass.
        WebView resultWebView = new WebView(getContext()) {
            public void draw(Canvas canvas) {
                if (getWidth() > 0 && getHeight() > 0) {
                    super.draw(canvas);
                }
            }
        };

        WebSettings webSettings = resultWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Multiple windows, together with automatic window opening, make a creative's window.open
        // arrive at onCreateWindow below.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // Remote contents debugging is switched on only when the host app is built as debuggable.
        if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
            WebView.setWebContentsDebuggingEnabled(true);
        webSettings.setUserAgentString(userAgentEnc);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        if(usesCache) {
            resultWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            resultWebView.clearCache(true);
            resultWebView.setDrawingCacheEnabled(true);
        } else {
            resultWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            resultWebView.clearCache(true);
            resultWebView.setDrawingCacheEnabled(false);
        }

        // Page scripts reach this ad through SuezXBannerWebInterface under the name given here.
        resultWebView.addJavascriptInterface(new SuezXBannerWebInterface(ad), "tpmn_android");
        // Both overloads exist because WebView calls the String version before API 24 and the
        // WebResourceRequest version from API 24 on. A URL starting with http (which also matches
        // https) or market goes to doOpenUrl, and returning true keeps the banner itself from
        // navigating. Other schemes fall back to the default handling.
        resultWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "WebViewClient - shouldOverrideUrlLoading (API < 24)");
                if (url.startsWith("http") || url.startsWith("market")) {
                    Log.d(TAG, "if");
                    doOpenUrl(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "WebViewClient - shouldOverrideUrlLoading (API >= 24)");
                String url = request.getUrl().toString();
                if (url.startsWith("http") || url.startsWith("market")) {
                    Log.d(TAG, "if");
                    doOpenUrl(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            // Only this older, non-request overload is overridden; each error it receives posts
            // NETWORK_ERROR.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                notifyAdFailed(SuezXError.NETWORK_ERROR);
            }
        });
        resultWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d(TAG, "WebChromeClient - shouldOverrideUrlLoading (API < 24)");
                        if (url.startsWith("http") || url.startsWith("market")) {
                            Log.d(TAG, "if");
                            doOpenUrl(url);
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }

                    @TargetApi(Build.VERSION_CODES.N)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.d(TAG, "WebChromeClient - shouldOverrideUrlLoading (API >= 24)");
                        String url = request.getUrl().toString();
                        if (url.startsWith("http") || url.startsWith("market")) {
                            Log.d(TAG, "if");
                            doOpenUrl(url);
                            return true;
                        } else {
                            return super.shouldOverrideUrlLoading(view, request);
                        }
                    }
                });
                // Console output from popups and from the banner is discarded.
                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                    }
                });

                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });
        resultWebView.setVerticalScrollBarEnabled(false);
        resultWebView.setHorizontalScrollBarEnabled(false);
        // A transparent background lets the host layout show around a creative smaller than the
        // view.
        resultWebView.setBackgroundColor(Color.TRANSPARENT);

        return resultWebView;
    }

    /**
     * The click is reported before the launch is attempted, so it counts even if no activity
     * starts. The intent is pinned to the first activity that MATCH_DEFAULT_ONLY resolves. With no
     * match it stays unpinned, and startActivity's ActivityNotFoundException is swallowed.
     * FLAG_ACTIVITY_NEW_TASK allows a context that is not an Activity.
     */
    private void doOpenUrl(@NonNull String url) {
        Log.d(TAG, "doOpenUrl with " + url);
        notifyAdClicked();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            final PackageManager pkgMgr = getContext().getPackageManager();
            final List<ResolveInfo> pkgInfoLst = pkgMgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String pkgName = "";
            Log.d(TAG, "size: "+pkgInfoLst.size());
            if (pkgInfoLst.size() > 0) {
                pkgName = pkgInfoLst.get(0).activityInfo.applicationInfo.packageName;
                for(ResolveInfo pkgInfo : pkgInfoLst) {
                    Log.d(TAG, "doOpenUrl - " + pkgInfo.activityInfo.applicationInfo.packageName);
                }
            }
            Log.d(TAG, "pkgName: "+pkgName);
            if (!pkgName.equals("")) {
                intent.setPackage(pkgName);
            }
            getContext().startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Values are concatenated as they are. Only the device model is URL-encoded here, and the user
     * agent uses the pre-encoded variant. A key missing from reqParams appears as the text "null",
     * through string concatenation.
     */
    @NonNull
    private String createRequestUrl() {

        Log.d(TAG, "createRequestUrl");

        if (reqParams == null)
            reqParams = SuezXUtils.getRequestParams(getContext());

        String reqUrl = "";
        reqUrl += (BASE_URL + "/appbanner.tpmn");
        reqUrl += ("?pi=" + this.publisherId);
        reqUrl += ("&ii=" + this.inventoryId);
        reqUrl += ("&ua=" + this.userAgentEnc);
        reqUrl += ("&cn=" + reqParams.get("cn"));
        reqUrl += "&os=android";
        reqUrl += ("&osv=" + Build.VERSION.RELEASE);
        // If encoding fails, the dn parameter is left out entirely instead of being sent raw.
        try{
            reqUrl += ("&dn=" + URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e){
            Log.e(TAG, e.toString());
        }
        reqUrl += ("&udid=" + reqParams.get("udid"));
        reqUrl += ("&dnt=" + reqParams.get("dnt"));
        reqUrl += ("&v=" + BuildConfig.appversion);
        reqUrl += ("&ct=" + reqParams.get("ct"));
        reqUrl += ("&bundle=" + reqParams.get("bundle"));
        reqUrl += ("&av=" + reqParams.get("av"));
        reqUrl += ("&mcc=" + reqParams.get("mcc"));
        reqUrl += ("&mnc=" + reqParams.get("mnc"));
        reqUrl += ("&locale=" + reqParams.get("locale"));
        reqUrl += ("&gdpr=" + this.gdpr);
        reqUrl += ("&gdpr_consent=" + this.gdprConsent);
        // mraid is fixed at 0, and keywords is always sent empty.
        reqUrl += ("&mraid=0");
        reqUrl += ("&yob=" + this.yob);
        reqUrl += ("&gender=" + this.gender);
        reqUrl += ("&keywords=");

        return reqUrl;
    }

    /**
     * Builds a TLS SSLContext initialised with null managers, which means the platform defaults.
     * Sends a GET with 10-second connect and read timeouts. A 200 body is read line by line, and
     * each line is followed by '\n'. A 204 posts NO_FILL, any other status posts SERVER_ERROR, and
     * any exception posts UNSPECIFIED; all of these return "".
     */
    @NonNull
    private String getResponse(@NonNull String url) {
        String resultData = "";
        HttpsURLConnection conn = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());

            URL targetUrl = new URL(url);
            conn = (HttpsURLConnection) targetUrl.openConnection();
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(SOCKET_TIMEOUT);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.i(TAG, "responseCode: " + responseCode);
            switch (responseCode) {
                case 200:
                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                    br.close();
                    resultData = sb.toString();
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
                    break;
            }

        } catch (Exception e) {
            notifyAdFailed(SuezXError.UNSPECIFIED);
        } finally {
            // Runs on every path, so the connection is released after success, an error status or
            // an exception.
            if (conn != null)
                conn.disconnect();
        }

        return resultData;
    }

    /**
     * Runs on the loader thread and checks only the first character. For example, a body starting
     * with a space fails with SERVER_ERROR.
     */
    private void renderAd(@NonNull final String response) {
        Log.d(TAG, "renderAd");

        if (response.equals("")) {
            return;
        }

        // checking response: only json or html is accepted.
        if (!response.startsWith("{") && !response.startsWith("<")) {
            notifyAdFailed(SuezXError.SERVER_ERROR);
            return;
        }

        // The WebView is touched only inside this posted runnable, on updateHandler's thread. The
        // base URL lets relative links in the creative resolve against the ad server. JSON bodies
        // are unwrapped through SuezXUtils.parseJson(...).getHtml(). Any parse or load exception
        // becomes INTERNAL_ERROR.
        updateHandler.post(new Runnable() {
            public void run() {
                try {
                    if (response.startsWith("{")) {
                        bannerWebView.loadDataWithBaseURL(BASE_URL, SuezXUtils.parseJson(response).getHtml(), "text/html", "utf-8", null);
                    } else { // just a html
                        bannerWebView.loadDataWithBaseURL(BASE_URL, response, "text/html", "utf-8", null);
                    }
                    // Fires right after the load is queued, not when the page has finished
                    // rendering.
                    notifyAdLoaded();
                } catch (Exception e) {
                    notifyAdFailed(SuezXError.INTERNAL_ERROR);
                }
            }
        });
    }

    /**
     * A banner placed in XML is therefore initialized as soon as it joins a window, before any
     * loadAd call.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;

        if (bannerController == null || bannerWebView == null) {
            initialize();
        }
    }

    /**
     * Only marks the ad as not viewable; the controller and WebView are kept so a later reattach
     * can reuse them.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;

        if (bannerController != null) {
            bannerController.viewAd(false);
        }
    }

    /**
     * Only a change to VISIBLE reaches the controller here; hiding goes through setVisibility,
     * pause or onDetachedFromWindow instead.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == VISIBLE && bannerController != null) {
            bannerController.viewAd(true);
        }
    }

    /**
     * Truncates toward zero; for example, 50 at density 2.625 is 131.25, which gives 131 px.
     */
    private int getDensityPixel(int pixel){
        return (int)(pixel * getResources().getDisplayMetrics().density);
    }

    /**
     * Reflectively calls the layer-type method with the software layer constant and a null paint;
     * reflection failures are ignored.
     */
    private static void setLayer(WebView wv){
        if (mWebView_SetLayerType != null && mWebView_LAYER_TYPE_SOFTWARE != null){
            try {
                mWebView_SetLayerType.invoke(wv,mWebView_LAYER_TYPE_SOFTWARE.getInt(WebView.class), null);
            } catch (InvocationTargetException | IllegalArgumentException | IllegalAccessException e) {
            }
        }
    }

    private void notifyAdLoaded() {
        if(bannerListener != null) {
            bannerListener.onBannerLoaded();
        }
    }

    /**
     * Posted rather than called directly, so it can be triggered from the network thread; the
     * listener is checked when the runnable runs, not when it is posted.
     */
    private void notifyAdFailed(final SuezXError suezXError) {
        updateHandler.post(new Runnable() {
            public void run() {
                if(bannerListener != null) {
                    bannerListener.onBannerFailed(suezXError);
                }
            }
        });
    }

    private void notifyAdClicked() {
        if(bannerListener != null) {
            bannerListener.onBannerClicked();
        }
    }

    private void notifyAdClosed() {
        if(bannerListener != null) {
            bannerListener.onBannerClosed();
        }
    }

    /**
     * All three permissions are checked, and any single one missing makes the result false.
     */
    private boolean checkPermission() {
        boolean result = true;

        if (!SuezXUtils.checkSelfPermission(Manifest.permission.INTERNET, getContext())) {
            result = false;
        }

        if (!SuezXUtils.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE, getContext())) {
            result = false;
        }

        if (!SuezXUtils.checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE, getContext())) {
            result = false;
        }

        return result;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * pause and resume do nothing before initialize has created the controller or after it has
     * been closed.
     */
    public void pause() {
        if (bannerController != null)
            bannerController.viewAd(false);
    }

    public void resume() {
        if (bannerController != null)
            bannerController.viewAd(true);
    }

    /**
     * Closes and drops only the controller; the WebView stays in the layout. Exceptions from
     * closeAd are ignored.
     */
    public void destroy() {
        try {
            if (bannerController != null) {
                bannerController.closeAd();
                bannerController = null;
            }

        } catch (Exception e) {
        }
    }

    /**
     * The early return makes repeat calls do nothing, so the close notification fires at most
     * once. The controller is nulled before setVisibility, so the overridden setVisibility does
     * not call viewAd on it. The final destroy call finds it already null.
     */
    public void viewClose(){
        if (bannerController == null){
            return;
        }

        try {
            if (bannerController != null) {
                bannerController.closeAd();
                bannerController = null;
            }
            this.setVisibility(View.GONE);
            notifyAdClosed();
            this.removeAllViews();
            bannerWebView.destroy();
            this.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike viewClose, this has no early return, so every step, including notifyAdClosed, runs on
     * each call.
     */
    public void close(){
        try{
            this.destroy();
            this.setVisibility(View.GONE);
            notifyAdClosed();
            this.removeAllViews();
            bannerWebView.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps isVisible in step with the view and forwards the new state to the controller once one
     * exists.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        isVisible = visibility == VISIBLE;
        if (bannerController != null) {
            bannerController.viewAd(isVisible);
        }
    }

    public boolean isInForeground() {
        return isVisible;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Scans the installed packages in the order PackageManager returns them. It returns the first
     * name that contains "browser" or equals the Chrome package name, or "" if none does.
     */
    public String getPackagename(){
        String pName = "";
        final PackageManager pm = getContext().getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        for (int idx = 0; idx < packs.size(); idx++) {
            pName = packs.get(idx).packageName;
            if(pName.contains("browser")
                    || pName.equals("com.android.chrome")){
                return pName;
            }
        }
        return "";
    }

    /**
     * Attributes are read with a null namespace, so only unprefixed attributes on the tag count.
     * Missing attributes default to refresh 60, height 50 and cache on, although the field default
     * for cache is off. Blank or whitespace-only IDs are ignored and keep "".
     */
    private void setParams(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            return;
        }

        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 60));

        String inventoryId = attrs.getAttributeValue(null, "inventoryId");
        String publisherId = attrs.getAttributeValue(null, "publisherId");
        String userId      = attrs.getAttributeValue(null, "userId");
        setAdHeight(attrs.getAttributeIntValue(null, "adHeight", 50));

        if (inventoryId != null && !inventoryId.trim().equals("")) {
            setInventoryId(inventoryId);
        }
        if (publisherId != null && !publisherId.trim().equals("")) {
            setPublisherId(publisherId);
        }

        if (userId != null && !userId.trim().equals("")) {
            setUserId(userId);
        }

        setUseCache(attrs.getAttributeBooleanValue(null, "useCache", true));
    }

    /**
     * onBannerFailed always arrives through updateHandler. onBannerLoaded runs on updateHandler's
     * thread after a render. Click and close run directly on the thread that triggers them.
     */
    public interface SuezXBannerListener {
        /** callback when ad will be loaded */
        void onBannerLoaded();

        /** callback when ad loading failed */
        void onBannerFailed(final SuezXError error);

        /** callback when ad user interacts */
        void onBannerClicked();

        /** callback when ad finished */
        void onBannerClosed();
    }

}
