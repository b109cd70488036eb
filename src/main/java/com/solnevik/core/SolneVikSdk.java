/*
 * Static entry point that connects a host game's activity to the backend API, statistics, ads and
 * Play Games sign-in, and opens feedback, recommendation and forum pages in WebViewActivity.
 * initUnityAdSdk stores the activity and public key, then runs these steps in order: set up
 * statistics, load the ad manager by reflection, report the configured ids, re-send purchase data,
 * and start a silent Play Games sign-in. The sign-in outcome goes to LoginUtils with type 2.
 * initApi separately stores the game id and secret and fetches remote config, which may trigger a
 * SHA1 signature check and set Constants.adrevenue. The feedback and recommendation pages refuse
 * to open until initApi has stored both values.
 */
package com.solnevik.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.code.utils.SignCheckUtil;
import com.code.youloft.Constants;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.gson.Gson;
import com.solnevik.advert.bean.FireBaseConfigAdsBean;
import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.MD5Util;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.login.LoginUtils;
import com.solnevik.statistics.StatisticsManager;
import com.unity3d.player.WebViewActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SolneVikSdk {
    private static final String TAG = "SolneVikSdk";
    /**
     * Set only from initUnityAdSdk's publicKey argument, and initAndroidSdk always passes an empty
     * string for it.
     */
    public static String PUBLIC_KEY;
    /**
     * Written only by initApi; showFeedBackHtml and showGameRecommend log and return while either
     * one is empty.
     */
    private static String mGameId, mGameSecret;

    /**
     * Activity from the last successful initUnityAdSdk call; the Play Games callbacks read it
     * later, after that call has returned.
     */
    private static Activity mActivity;

    private static String FEEDBACK = "https://api.games.example/api/Feedback/Submit";

    public static void setDebug(boolean isDebug) {
        // Debug mode and log output are switched together, so Constants.isDebug and LogUtils never
        // disagree after this call.
        Constants.isDebug = isDebug;
        LogUtils.setLogEnable(isDebug);
    }

    /**
     * SDK初始化
     */
    public static void initAndroidSdk(Activity context, FireBaseConfigAdsBean jsonAds, String statisticsId, String appflyersId, String umengId, String umengChannel, String pangleId) {
        // Converts the ad bean to a JSON string with Gson and passes an empty public key to the
        // full initializer.
        initUnityAdSdk(context, new Gson().toJson(jsonAds), statisticsId, appflyersId, umengId, umengChannel, "", pangleId);
    }

    /*初始化API*/
    public static void initApi(String gameId, String gameSecret, final Activity activity) {
        // The ids are stored before the config request, so the page launchers work even when the
        // request fails, because failed() does nothing.
        mGameId = gameId;
        mGameSecret = gameSecret;
        ApiManager.init(activity, gameId, gameSecret, false);
        ApiManager.configSync("0", 0, new NetCallBack() {
            @Override
            public void success(String result) {
                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(result);
                // Expected response shape: the "data" field is a JSON string whose "Map" field is
                // parsed again into a Map holding the remote config keys.
                Map configMap = JSON.parseObject(JSON.parseObject(jsonObject.getString("data")).getString("Map"), Map.class);
                String adRevenue = (String) configMap.get("adrevenuekey");
                // The "_youloftsign" entry is a comma-separated list; for example "A,B" becomes
                // two SHA1 certificate values that are handed to a SignCheckUtil before check()
                // runs.
                String sign = (String) configMap.get("_youloftsign");
                if (sign != null && !sign.isEmpty()) {
                    String[] signs = sign.split(",");
                    if (signs != null && signs.length > 0) {
                        SignCheckUtil signCheckUtil = new SignCheckUtil(activity, "SHA1");
                        signCheckUtil.setSha1RealCer(Arrays.asList(signs));
                        signCheckUtil.check();
                    }
                }
                // A missing or empty adrevenuekey leaves Constants.adrevenue unchanged. A value
                // like "0.7" becomes 0.7. A non-numeric value is printed and also leaves the field
                // unchanged.
                if (adRevenue == null || TextUtils.isEmpty(adRevenue)) return;
                try {
                    Constants.adrevenue = Double.valueOf(adRevenue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failed(String errorMessage) {
            }
        });
    }

    /*反馈*/
    public static void feedback(String desc, String contact_detail, String attatch_url) {
        ApiManager.feedbackSubmit(desc, contact_detail, attatch_url);
    }

    /*初始化 统计*/
    private static void initStatistics(Application context, String facebookId, String appflyersId, String umId, String umChannel) {
        StatisticsManager.initStatistics(context, facebookId, appflyersId, umId, umChannel);
    }

    /*广告初始化*/
    private static void initAd(Activity context, String jsonAds,String pangleId) {
        try {
            // The ad manager is found by class name at runtime. Its getInstance() result receives
            // initUnityAdSdk(Activity, String, String). If the class or method is absent, or the
            // call throws, the error is only printed and setup continues without ads.
            Class<?> clazz = Class.forName("com.solnevik.advert.SolneVikAdManager");
            Method getInstanceMethod = clazz.getMethod("getInstance");
            Object object = getInstanceMethod.invoke(clazz);
            Method initMethod = clazz.getMethod("initUnityAdSdk", Activity.class, String.class,String.class);
            initMethod.invoke(object, context, jsonAds,pangleId);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initUnityAdSdk(Activity context, String jsonAds, String statisticsId, String appflyersId, String umengId, String umengChannel, String publicKey, String pangleId) {
        // A null activity aborts before any field is written, so PUBLIC_KEY and mActivity keep
        // whatever an earlier call stored.
        if (context == null) {
            LogUtils.e(TAG, "activity不能为空，初始化失败！！！");
            return;
        }
        //统一的context
        ApiManager.setContext(context);
        PUBLIC_KEY = publicKey;
        mActivity = context;
        /*=======统计初始化 START ====== */
        initStatistics(context.getApplication(), statisticsId, appflyersId, umengId, umengChannel);
        /*=======统计初始化 END ====== */

        if (TextUtils.isEmpty(jsonAds)) {
            // Empty ad JSON skips only the reflective ad setup; the parameter report and the
            // purchase re-upload below still run.
            LogUtils.e("没有配置广告id");
        } else {
            initAd(context, jsonAds,pangleId);
        }
        //上报参数来校验
        ApiManager.CheckParameter(statisticsId, jsonAds, umengId, pangleId);
        //补漏上报
        ApiManager.ReUpPurchaseData();


        //初始化GoogleGame
        PlayGamesSdk.initialize(context);
        // Initialize GoogleGame Play Game Services
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(mActivity);

         // Reads the Play Games app id from the manifest meta-data. If the package lookup fails,
         // the id stays empty and sign-in is skipped.
         String googleSdkAppId = "";
        try {
            googleSdkAppId = mActivity.getPackageManager()
                    .getApplicationInfo(
                            mActivity.getPackageName(),
                            PackageManager.GET_META_DATA
                    )
                    .metaData.getString("com.google.android.gms.games.APP_ID");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Sign-in starts only when the id is non-empty and differs from the literal compared here.
        // The chain asks isAuthenticated() after signIn() finishes, whatever signIn's outcome.
        if (!TextUtils.isEmpty(googleSdkAppId) && !TextUtils.equals("谷歌游戏id", googleSdkAppId)) {
            gamesSignInClient.signIn()
                    .continueWithTask(signInTask -> gamesSignInClient.isAuthenticated())
                    .addOnCompleteListener(
                    isAuthenticatedTask -> {
                        // Authentication counts only if the check task succeeded and reports true.
                        // In every other case the error message carries either the task result or
                        // its exception.
                        boolean isAuthenticated =
                                (isAuthenticatedTask.isSuccessful() &&
                                        isAuthenticatedTask.getResult().isAuthenticated());

                        if (isAuthenticated) {
                            // Continue with Play Games Services
                            // Get player details
                            PlayGames.getPlayersClient(mActivity).getCurrentPlayer()
                                    .addOnCompleteListener(task -> {
                                        // A failed player lookup is reported as a type-2 login
                                        // error, and no success callback follows.
                                        if (!task.isSuccessful()) {
                                            LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录" + task.getException(), 2);
                                            return;
                                        }
                                        LogUtils.e(task.getResult().getCurrentPlayerInfo() + "");
                                        // Builds {id, name, picture} from the current player. A
                                        // JSONException is only printed, and the partly filled
                                        // object is still passed to getLoginSuccess.
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            jsonObject.put("id", task.getResult().getPlayerId());
                                            jsonObject.put("name", task.getResult().getDisplayName());
                                            jsonObject.put("picture", task.getResult().getIconImageUri());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        //callback
                                        LoginUtils.getLoginSuccess(jsonObject, 2);
                                        LogUtils.e(jsonObject.toString());
                                    });


                        } else {
                            //callback
                            LoginUtils.getLoginError("GoogleGame自动登录获取用户信息失败,请手动登录"
                                    + (isAuthenticatedTask.isSuccessful() ? isAuthenticatedTask.getResult().toString() : String.valueOf(isAuthenticatedTask.getException())), 2);
                        }
                    });

        }


    }

    //显示反馈
    public static void showFeedBackHtml(Activity activity, String attatch_url) {
        // Needs both initApi and a logged-in user id. The page URL carries the game id, user id,
        // app version name and device=Android.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            LogUtils.e(TAG, "未初始化API");
            return;
        }
        if (TextUtils.isEmpty(ApiManager.mUserId)) {
            LogUtils.e(TAG, "用户未登录");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        String url = "https://gameapi.publisher.example/pages/feedbackserve/feedbackserve.html?gameid=" + mGameId + "&clientuserid=" + ApiManager.mUserId + "&appver=" + PackageUtils.getVersionName(activity) + "&device=Android";
        intent.putExtra("Url", url);
        activity.startActivity(intent);
        // The attachment URL is sent separately, and only when non-empty, after the page has been
        // started.
        if (!TextUtils.isEmpty(attatch_url)) {
            ApiManager.feedbackAddExtraData(attatch_url, null);
        }
    }


    /*显示游戏推荐页 弹窗*/
    public static void showGameRecommend(Activity activity) {
        // Both the id and the secret must be set, although only the game id goes into the URL.
        if (TextUtils.isEmpty(mGameId) || TextUtils.isEmpty(mGameSecret)) {
            LogUtils.e(TAG, "未初始化API");
            return;
        }
        Intent intent = new Intent(activity, WebViewActivity.class);
        String url = "https://api.games.example/GameRecom/index?gameid=" + mGameId;
        intent.putExtra("Url", url);
        activity.startActivity(intent);
    }

    /*显示H5论坛webview*/
    public static void showbbs(Activity activity, String game, String userid) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The user id enters the query as its MD5 string; the game value is inserted as given.
        String url = "http://bbs.publisher.example/bbs/#/?game_id=" + game + "&userid=" + MD5Util.getMD5String(userid);
        intent.putExtra("Url", url);
        activity.startActivity(intent);
    }

    /*显示H5论坛webview*/
    public static void showbbsEmail(Activity activity, String game, String email) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        // The email passes through Uri.encode, so characters such as @ and + stay intact in the
        // query, while the game value is inserted unencoded.
        String url = "https://bbs.publisher.example/bbs/#/?game_id=" + game + "&email=" + Uri.encode(email);
        intent.putExtra("Url", url);
        activity.startActivity(intent);
    }
}
