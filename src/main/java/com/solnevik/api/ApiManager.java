/*
 * Sends signed JSON requests to the game API and returns each outcome on the main thread. init or
 * setContext stores the game id, secret and context in static fields. Each public call builds a
 * fastjson body and hands it to post. post reads those fields once, then, on the single daemon
 * executor thread, sends the body, checks the HTTP status and the answer's code, and passes the
 * raw answer or an error text to deliver. Because the executor has one thread, requests run one at
 * a time in the order they were submitted.
 */
package com.solnevik.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.SPUtils;
import com.solnevik.statistics.StatisticsManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the publisher's game API. Every request is an HTTP POST of a JSON body to
 * BASE_URL + "/api/&lt;Path&gt;?gameid=&lt;id&gt;&amp;sign=&lt;md5(body + secret)&gt;", sent from one
 * background thread; the callback runs on the main thread. The server answers
 * {"code":200,"msg":"...","data":...}; anything else is reported through failed(message).
 */
public class ApiManager {
    private static final String TAG = "ApiManager";

    /** Id of the signed-in player, set by the login code. */
    public static String mUserId;
    /** Base address of the game API (tests and the example point it at the stub server). */
    public static String BASE_URL = "https://api.games.example";

    /**
     * Set by init and read by post; a request made while the id or secret is null is not sent and
     * fails with an error text.
     */
    private static String mGameId, mGameSecret;
    private static boolean mFlag;
    /**
     * Shared with SPUtils, which opens its preferences through getContext; init sets it only when
     * none is set yet, while setContext always replaces it.
     */
    private static Context mContext;
    /**
     * Callbacks are posted here, so success and failed always run on the main thread, whichever
     * thread made the call.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * With one thread, requests never overlap and finish in submission order; as a daemon the
     * thread does not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ApiManager");
            t.setDaemon(true);
            return t;
        }
    });

    public static void init(Activity activity, String gameId, String gameSecret, boolean flag) {
        mGameId = gameId;
        mGameSecret = gameSecret;
        mFlag = flag;
        // An earlier setContext or init wins, so a later activity passed here does not replace the
        // stored context.
        if (mContext == null) mContext = activity;
    }

    public static void setContext(Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /** Fetches the remote config; success gets the whole answer, whose "data" holds "Map". */
    public static void configSync(String version, int type, NetCallBack cb) {
        JSONObject body = new JSONObject();
        body.put("version", version);
        body.put("type", type);
        // The callback receives the full answer text, not only its data field.
        post("Config/Sync", body, cb);
    }

    public static void feedbackSubmit(String desc, String contact, String attachUrl) {
        JSONObject body = new JSONObject();
        body.put("userid", mUserId);
        body.put("desc", desc);
        body.put("contact", contact);
        body.put("attachurl", attachUrl);
        // No callback is passed, so the outcome is only logged, and only while logging is enabled.
        post("Feedback/Submit", body, null);
    }

    public static void feedbackAddExtraData(String url, NetCallBack cb) {
        JSONObject body = new JSONObject();
        body.put("userid", mUserId);
        body.put("url", url);
        post("Feedback/AddExtraData", body, cb);
    }

    /** Reports the SDK's configured ids so the server can check them. */
    public static void CheckParameter(String statisticsId, String adsJson, String umengId, String pangleId) {
        JSONObject body = new JSONObject();
        body.put("statisticsid", statisticsId);
        body.put("ads", adsJson);
        body.put("umengid", umengId);
        body.put("pangleid", pangleId);
        post("Check/Parameter", body, null);
    }

    /** ext is a fastjson JSONObject or a String and is sent as is. */
    public static void dataReport(String event, String id, String desc, Object ext) {
        JSONObject body = new JSONObject();
        body.put("userid", mUserId);
        body.put("event", event);
        body.put("id", id);
        body.put("desc", desc);
        // fastjson stores ext as given, so a JSONObject is nested in the body while a String is
        // sent as a JSON string value.
        body.put("ext", ext);
        post("Data/Report", body, null);
    }

    /**
     * Asks the server to check a Play purchase. success gets the answer's "data" as JSON text:
     * {"orderid":..,"orderstate":1 paid / 0 unpaid,"uploadstate":0 first report / 1 already reported}.
     */
    public static void googleValidate(String token, String orderId, String productId, int type, String subscription, final NetCallBack cb) {
        JSONObject body = new JSONObject();
        body.put("userid", mUserId);
        body.put("token", token);
        body.put("orderid", orderId);
        body.put("productid", productId);
        body.put("type", type);
        body.put("subscription", subscription);
        // Wraps cb so that it gets only the data part; cb is called without a null check, so this
        // method needs a callback.
        post("Pay/GoogleValidate", body, new NetCallBack() {
            @Override
            public void success(String result) {
                // post calls success only after parsing an answer with code 200, so result is JSON
                // here; a missing or empty data field is turned into a failure.
                String data = JSON.parseObject(result).getString("data");
                if (TextUtils.isEmpty(data)) {
                    cb.failed("no data in answer: " + result);
                } else {
                    cb.success(data);
                }
            }

            @Override
            public void failed(String msg) {
                cb.failed(msg);
            }
        });
    }

    /** Validates again a purchase whose earlier validation did not succeed. */
    public static void ReUpPurchaseData() {
        String stored = SPUtils.getInstance().getString("PurchaseObj");
        // No stored entry means no purchase is waiting for validation.
        if (TextUtils.isEmpty(stored)) return;
        PurchaseObj obj = JSON.parseObject(stored, PurchaseObj.class);
        // Maps the stored type code back to the Play product type: 0 gives inapp, 1 gives subs,
        // and any other value gives an empty string.
        String skuType = obj.getType() == 0 ? "inapp" : obj.getType() == 1 ? "subs" : "";
        StatisticsManager.validateAndTrackInAppPurchase(obj.getPublicKey(), obj.getSignature(), obj.getPurchaseData(),
                obj.getPrice(), obj.getCurrency(), skuType, obj.getActId());
    }

    private static void post(final String path, JSONObject body, final NetCallBack cb) {
        final String json = body.toJSONString();
        // Reads the shared fields now, on the caller's thread, so the request uses the settings in
        // force at the call even if init runs again before it is sent.
        final String gameId = mGameId, secret = mGameSecret, base = BASE_URL;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                String result;
                HttpURLConnection conn = null;
                try {
                    if (gameId == null || secret == null) throw new IllegalStateException("ApiManager not initialised");
                    // The sign is the MD5 of the exact body text followed by the secret, so the
                    // bytes sent must be this same json; for body {} and secret s the sign is the
                    // MD5 of {}s.
                    String url = base + "/api/" + path + "?gameid=" + URLEncoder.encode(gameId, "UTF-8")
                            + "&sign=" + MD5Util.getMD5String(json + secret);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    byte[] bytes = json.getBytes("UTF-8");
                    // Fixed-length mode sends a Content-Length header and streams the body instead
                    // of buffering it again.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                    int status = conn.getResponseCode();
                    // Any status other than 200, other 2xx codes included, is a failure, and the
                    // error body is not read.
                    if (status != 200) {
                        result = "HTTP " + status + " for " + path;
                    } else {
                        result = read(conn.getInputStream());
                        JSONObject answer = JSON.parseObject(result);
                        // answer is null when the body is empty; a null answer or a missing code
                        // goes to the failure branch, and for example {"code":401,"msg":"bad
                        // sign"} gives the text code 401: bad sign.
                        Integer code = answer == null ? null : answer.getInteger("code");
                        if (code != null && code == 200) {
                            ok = true;
                        } else {
                            String msg = answer == null ? null : answer.getString("msg");
                            result = "code " + code + (TextUtils.isEmpty(msg) ? "" : ": " + msg);
                        }
                    }
                } catch (Exception e) {
                    // Covers the uninitialised case, network errors, timeouts and unparsable
                    // answers; the exception text becomes the failure message.
                    result = e.toString();
                } finally {
                    // Runs on every path, so the connection is released even after an exception.
                    if (conn != null) conn.disconnect();
                }
                // Logging failures here leaves a trace for requests made without a callback.
                if (!ok) LogUtils.w(TAG, path + " failed: " + result);
                deliver(cb, ok, result);
            }
        });
    }

    private static void deliver(final NetCallBack cb, final boolean ok, final String result) {
        // Requests made without a callback get nothing back.
        if (cb == null) return;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (ok) cb.success(result);
                else cb.failed(result);
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1) buf.write(b, 0, n);
            // Decoding only after the whole body is read keeps a multi-byte UTF-8 character intact
            // when it is split across two reads.
            return buf.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read fails.
            in.close();
        }
    }
}
