package io.obtetix.suezx;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Loads and shows one interstitial at a time. The state, listener and response are static, so
 * every instance shares them, and the last listener set receives all events.
 */
public final class SuezXInterstitialAd {
    private static final String TAG = SuezXInterstitialAd.class.getSimpleName();

    private static final String BASE_URL = "https://ad.adnetwork.example";

    private Map<String, Object> reqParams = null;

    private String publisherId = "";
    private String inventoryId = "";
    private String userAgent = "";
    private String userAgentEnc = "";

    private String gdpr = "0";
    private String gdprConsent = "0";
    private String yob = "";
    private String gender = "";

    @NonNull
    public static String response = "";

    public static boolean isFullSize = true;
    public static boolean usesCache = true;

    public static long lastTimes = 0;

    public static boolean isShown = false;

    protected enum SuezXInterstitialState {IDLE, LOADING, LOADED, SHOWN}

    protected static SuezXInterstitialListener interstitialListener;
    /**
     * Moves IDLE -> LOADING -> LOADED -> SHOWN -> IDLE. Any failure returns it to IDLE.
     */
    public static SuezXInterstitialState state;

    /**
     * A set of interfaces to listen for interstitial events.
     */
    public interface SuezXInterstitialListener {
        void onInterstitialLoaded();
        void onInterstitialFailed(SuezXError error);
        void onInterstitialShown();
        void onInterstitialClicked();
        void onInterstitialDismissed();
    }

    private Activity activity;
    /**
     * Bound to the looper of the thread that first initializes this class. Show work posted here
     * runs on that thread.
     */
    private static final Handler updateHandler = new Handler();
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int SOCKET_TIMEOUT = 10000;

    public SuezXInterstitialAd(Activity activity) {
        this.activity = activity;

        // Resets the shared state and flags for all instances, including one that is already
        // loading or shown.
        state = SuezXInterstitialState.IDLE;
        isFullSize = true;
        usesCache = true;

        userAgent = SuezXUtils.getUserAgent(activity);
        userAgentEnc = SuezXUtils.getUserAgent(activity, true);
    }

    /**
     * Method to set the SuezX generated Publisher ID.
     *
     * @param id - SuezX generated Publisher ID
     */
    public void setPublisherId(String id) {
        this.publisherId = id;
    }

    /**
     * Method to set the SuezX generated Inventory ID.
     *
     * @param id - SuezX generated inventory ID
     */
    public void setInventoryId(String id) {
        this.inventoryId = id;
    }

    /**
     * Method to set the GDPR Privacy strategy.
     */
    public void setGdpr(String gdpr) {
        this.gdpr = gdpr;
    }


    /**
     * Method to set the GDPR Consent String.
     */
    public void setGdprConsent(String gdprConsent) {
        this.gdprConsent = gdprConsent;
    }

    /**
     * Method to set the user's year of birth. Null is ignored.
     */
    public void setYob(String yob) {
        if(yob != null) {
            this.yob = yob;
        }
    }

    /**
     * Method to set the user's gender. Null is ignored.
     */
    public void setGender(String gender) {
        if(gender != null) {
            this.gender = gender;
        }
    }

    /**
     * Method to set the cache available status.
     */
    public void setUseCache(boolean useCache) {
        usesCache = useCache;
    }

    /**
     * Method for selecting the type of interstitial (Regular / Full).
     */
    public void setFullSize(boolean isFull) {
        isFullSize = isFull;
    }

    /**
     * Set an interstitial object to receive interstitial events.
     *
     * @param listener - SuezXInterstitialListener object
     */
    public void setInterstitialListener(SuezXInterstitialListener listener) {
        interstitialListener = listener;
    }

    /**
     * Load an interstitial ad.
     */
    public synchronized void loadAd() {
        Log.d(TAG, "loadAd");

        // Only IDLE may start a load. Because the state is set to LOADING before the thread
        // starts, a repeated call returns at once. While an ad is SHOWN, loads are refused until
        // it is dismissed.
        if (!isIdle()) {
            return;
        }
        state = SuezXInterstitialState.LOADING;

        new Thread(new Runnable() {
            public void run() {
                String reqUrl = createRequestUrl();
                Log.i(TAG, "reqUrl: " + reqUrl);

                // The request is made only when SuezXUtils.NVL rejects neither ID. Otherwise the
                // load fails with INVALID_ID and the state goes back to IDLE.
                if(!SuezXUtils.NVL(publisherId) && !SuezXUtils.NVL(inventoryId)) {
                    response = getResponse(reqUrl);
                    Log.i(TAG, "response: " + response);

                } else {
                    notifyAdFailed(SuezXError.INVALID_ID);
                }
            }
        }).start();
    }
    @NonNull
    private String createRequestUrl() {
        Log.d(TAG, "createRequestUrl");

        // Fetched once per instance, on the first load, and reused by later requests.
        if (reqParams == null) {
            reqParams = SuezXUtils.getRequestParams(activity);
        }

        String url = BASE_URL + "/appbanner.ad";

        // identification
        url += "?pi=" + this.publisherId;
        url += "&ii=" + this.inventoryId;

        // dev info
        url += "&ua=" + this.userAgentEnc;
        url += "&cn=" + reqParams.get("cn");
        url += "&os=android";
        url += "&osv=" + String.valueOf(Build.VERSION.RELEASE);
        try {
            // The model name may contain spaces or symbols, so it is encoded. If encoding throws,
            // the dn parameter is left out of the URL.
            url += "&dn=" + URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.toString());
        }
        url += "&udid=" + reqParams.get("udid");
        url += "&dnt=" + reqParams.get("dnt");

        // app info
        url += "&v=2.0.0";
        url += "&ct=" + reqParams.get("ct");
        url += "&bundle=" + reqParams.get("bundle");
        url += "&av=" + reqParams.get("av");

        // network info
        url += "&mcc=" + reqParams.get("mcc");
        url += "&mnc=" + reqParams.get("mnc");
        url += "&locale=" + reqParams.get("locale");

        // privacy info
        url += "&gdpr=" + this.gdpr;
        url += "&gdpr_consent=" + this.gdprConsent;

        // vast, mraid
        url += "&mraid=0";

        // age, gender
        url += "&yob=" + yob;
        url += "&gender=" + gender;

        url += "&keywords=";
        return url;
    }
    @NonNull
    private String getResponse(@NonNull String url) {
        String response = "";
        HttpsURLConnection conn = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());

            URL _url = new URL(url);
            // The cast holds because BASE_URL is https.
            conn = (HttpsURLConnection) _url.openConnection();
            conn.setSSLSocketFactory(sc.getSocketFactory());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            // Each timeout is 10 s, so a stalled request can take about 20 s before it fails.
            conn.setReadTimeout(SOCKET_TIMEOUT);
            conn.setRequestProperty("User-Agent", this.userAgent);
            conn.connect();

            int responseCode = conn.getResponseCode();
            Log.i(TAG, "responseCode: " + responseCode);

            // Only 200 reads the body and reports a load. 204 means no fill. Every other code, and
            // any exception, reports SERVER_ERROR and returns "".
            switch (responseCode) {
                case 200:
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String str;
                    // readLine drops line terminators, so a multi-line body is joined into a
                    // single line.
                    while ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                    br.close();
                    response = sb.toString();
                    notifyAdLoaded();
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
            notifyAdFailed(SuezXError.SERVER_ERROR);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * Display a prepared interstitial ad.
     */
    public synchronized void showAd() {
        Log.d(TAG, "showAd");

        // Any state other than LOADED, including LOADING, is reported as a failure and also resets
        // the state to IDLE.
        if(!isLoaded()) {
            Log.d(TAG, "showAd - !isLoaded");

            notifyAdFailed(SuezXError.INTERSTITIAL_LOAD_ERROR);
            return;
        }
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "showAd - isLoaded - try start");

                    Intent intent = new Intent(activity, SuezXInterstitialActivity.class);
                    // REORDER_TO_FRONT brings an existing instance of the ad activity forward
                    // instead of stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);

                    // Reported as soon as startActivity returns, not when the ad is actually
                    // visible.
                    notifyAdShown();

                    Log.d(TAG, "showAd - isLoaded try end");
                } catch(Exception e) {
                    Log.d(TAG, "showAd - isLoaded - catch " + e.toString());

                    notifyAdFailed(SuezXError.INTERSTITIAL_SHOW_ERROR);
                }
            }
        });
    }

    /**
     * When called from a load, this runs on the worker thread, so the listener must switch threads
     * before touching UI.
     */
    protected static void notifyAdLoaded() {
        state = SuezXInterstitialState.LOADED;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialLoaded();
        }
    }

    protected static void notifyAdFailed(SuezXError error) {
        state = SuezXInterstitialState.IDLE;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialFailed(error);
        }
    }


    protected static void notifyAdShown() {
        state = SuezXInterstitialState.SHOWN;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialShown();
        }
    }

    protected void notifyAdClicked() {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialClicked();
        }
    }

    protected static void notifyAdDismissed() {
        // Returning to IDLE is what allows the next loadAd.
        state = SuezXInterstitialState.IDLE;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialDismissed();
        }
    }

    private boolean isIdle() {
        return state == SuezXInterstitialState.IDLE;
    }

    private boolean isLoaded() {
        return state == SuezXInterstitialState.LOADED;
    }
}
