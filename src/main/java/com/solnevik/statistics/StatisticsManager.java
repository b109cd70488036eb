/*
 * Sends game analytics to AppsFlyer, Facebook app events and Firebase Analytics through one set of
 * static methods. initStatistics must run before anything else: it creates the Facebook logger
 * (only when an id is given) and the Firebase instance, starts AppsFlyer with a conversion
 * listener, and stores the app version. Until then the Facebook and Firebase helpers log an error
 * or return quietly. Most public tracking methods build a parameter map with getCommonParams, log
 * it to AppsFlyer, save the event name in SPUtils as previous_eventid, then call the Facebook and
 * Firebase helpers, which add getCommonBundle. The channel, the version fields and the previous
 * event id are kept in SPUtils and shared by every call, and validateAndTrackInAppPurchase also
 * checks purchases through ApiManager and forwards the result to the Unity bridge.
 */
package com.solnevik.statistics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.adrevenue.AppsFlyerAdRevenue;
import com.appsflyer.adrevenue.adnetworks.AppsFlyerAdRevenueWrapperType;
import com.appsflyer.adrevenue.data.model.AppsFlyerAdEvent;
import com.code.youloft.Constants;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solnevik.api.ApiManager;
import com.solnevik.api.config.PurchaseBean;
import com.solnevik.api.config.PurchaseObj;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.UnityPlayerBridge;
import com.solnevik.core.utils.LogUtils;
import com.solnevik.core.utils.PackageUtils;
import com.solnevik.core.utils.SPUtils;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

public class StatisticsManager {
    private static final String TAG = "PottingAndroid";
    private static volatile StatisticsManager instance;
    /**
     * JSON of the latest AppsFlyer conversion data, set in onConversionDataSuccess; it stays empty
     * until that callback has run in this process.
     */
    public static  String conversionData = "";
    /**
     * Scratch value for the running ad revenue total in fireBaseCustomEvent(String, Bundle); the
     * lasting copy is the float stored under Total_Ads_Revenue in SPUtils.
     */
    private static double Total_Ads_Revenue;
    /**
     * Set once the first conversion-data failure has been reported, so later failures in the same
     * process are only logged. It is not persisted, so after a restart a failure is reported
     * again.
     */
    private static boolean isUp;


    /**
     * Reports a currency reward to AppsFlyer with string values, then to Facebook with numeric
     * types and to Firebase as earn_virtual_currency. The AppsFlyer call is wrapped so that an
     * exception there still lets the other two run. With no ApiManager context nothing is sent.
     */
    public static void bonus(double coin, int source) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_bonus";
        eventValue.put("game_source", String.valueOf(source));
        eventValue.put("game_coin", String.valueOf(coin));
        // putAll runs after the caller's fields, so a common key such as channel or platform
        // replaces any caller value of the same name.
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            // This is saved after the AppsFlyer map was built, so that map carries the previous
            // event's name. The Facebook and Firebase bundles built below read the store
            // afterwards and so carry um_plus_game_bonus itself.
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "bonus" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        logUm_plus_game_bonusEvent(coin, source);
        setFireBaseEarnVirtualMoney(coin, source);
    }

    /**
     * Item reward variant with the same three-way fan-out of item, amount, unit price and reason;
     * the reason goes to Firebase as the virtual_currency_name integer.
     */
    public static void bonus(String itemId, int amount, double priceUnit, int reason) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_bonus";
        eventValue.put("game_item", itemId);
        eventValue.put("game_amount", String.valueOf(amount));
        eventValue.put("game_price", String.valueOf(priceUnit));
        eventValue.put("game_source", String.valueOf(reason));
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "bonus" + eventValue.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_bonusEvent(itemId, amount, priceUnit, reason);
        setFireBaseEarnVirtualProduct(itemId, amount, priceUnit, reason);
    }

    /**
     * Logs a virtual item purchase as um_plus_game_pay on AppsFlyer and Facebook and as
     * spend_virtual_currency on Firebase.
     */
    public static void buy(String itemId, int amount, double priceUnit) {

        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_pay";
        eventValue.put("game_item", itemId);
        eventValue.put("game_amount", String.valueOf(amount));
        eventValue.put("game_price", String.valueOf(priceUnit));
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "buy" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_payEvent(itemId, amount, priceUnit);
        fireBaseBuy(itemId, amount, priceUnit);
    }


    /**
     * Reports a real-money purchase given in whole currency units, always labelled USD, to all
     * three SDKs and to ApiManager.
     */
    public static void buyProduct(double value, String ProductId) {

        if (ApiManager.getContext() == null) {
            return;
        }
        // Only 70% of the price is reported as revenue, e.g. 4.99 becomes 3.493. That reduced
        // figure also goes to Facebook, Firebase and the ApiManager payed report.
        double revenue = value * 0.7;
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "af_purchase";
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", "USD");
        eventValue.put("af_content_type", ProductId);
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            // Saved as buyProduct rather than af_purchase, so the next event's previous_eventid
            // reads buyProduct.
            StatisticsManager.savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.i(TAG, "eventName:" + event_name + "  eventValues:" + eventValue);
        logUm_plus_game_payEvent(revenue, "USD");
        fireBasePay(revenue, "USD");
        JSONObject extData = new JSONObject();
        extData.put("money", revenue);
        extData.put("currency", "USD");
        ApiManager.dataReport("payed", ProductId, "内购", extData);
    }


    /**
     * The price arrives in micros, millionths of a currency unit, together with an explicit
     * currency code. Unlike the double overload, this one sends no ApiManager report.
     */
    public static void buyProduct(long value, String ProductId, String Currency) {

        if (ApiManager.getContext() == null) {
            return;
        }
        // The 70% cut is applied before the micros division: 4990000 gives the string 3493000.0,
        // and dividing that by one million gives 3.493. Large results in exponent form such as
        // 1.4E7 still parse as BigDecimal, and dividing by a power of ten always terminates, so
        // divide needs no rounding mode.
        String price = String.valueOf(value * 0.7);
        BigDecimal priceBigDecimal = new BigDecimal(price);
        BigDecimal microsPerUnit = new BigDecimal("1000000");
        BigDecimal resultBigDecimal = priceBigDecimal.divide(microsPerUnit);

        // Here AppsFlyer receives the revenue as plain text, while the double overload sends a
        // number.
        String revenue = resultBigDecimal.toPlainString();
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "af_purchase";
        eventValue.put("af_revenue", revenue);
        eventValue.put("af_currency", Currency);
        eventValue.put("af_content_type", ProductId);
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            StatisticsManager.savePreviousEventId("buyProduct");
            LogUtils.i(TAG, "pay" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.i(TAG, "eventName:" + event_name + "  eventValues:" + eventValue);
        logUm_plus_game_payEvent(resultBigDecimal.doubleValue(), Currency);
        fireBasePay(resultBigDecimal.doubleValue(), Currency);
    }

    /**
     * 通用自定义事件
     */
    public static void customEvent(String eventName, String eventValues) {
        // Sends one named event with JSON values to AppsFlyer, Firebase and Facebook. An empty
        // name or a missing context drops the call before any parsing.
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        // Facebook and Firebase get string values, AppsFlyer keeps the original value types
        Map<String, String> eventValuesMap = new HashMap<>();
        Map<String, Object> eventValuesObjectMap = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                // The same text is parsed twice: as strings for the Bundle-based SDKs and as
                // objects for AppsFlyer. If a parse throws, the raw text is kept under Dataerror
                // in both maps. When only the second parse fails, the string map holds both the
                // parsed values and Dataerror.
                eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
                eventValuesObjectMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
                eventValuesObjectMap.put("Dataerror", eventValues);
                if (eventValuesMap == null) {
                    eventValuesMap = new HashMap<>();

                }
                eventValuesMap.put("Dataerror", eventValues);
            }
        }
        // Gson returns null for JSON that is the literal null, so each map is replaced by an empty
        // one before the common fields are added.
        if (eventValuesMap == null) {
            eventValuesMap = new HashMap<>();
        }
        eventValuesMap.putAll(getCommonParams());

        if (eventValuesObjectMap == null) {
            eventValuesObjectMap = new HashMap<>();
        }
        eventValuesObjectMap.putAll(getCommonParams());

        // This call is not inside a try block, so an exception from AppsFlyer here would stop the
        // Firebase and Facebook calls that follow.
        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, eventValuesObjectMap);
        fireBaseCustomEvent(eventName, eventValuesMap);
       faceBookCustomEvent(eventName, eventValuesMap);
        // The id is saved last, so all three SDKs see the preceding event as previous_eventid.
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }


    /**
     * AppsFlyer-only variant of customEvent; a value string that is not a JSON object ends up
     * under Dataerror.
     */
    public static void customEventAf(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, Object> eventValuesObjectMap = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {

                eventValuesObjectMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();

                eventValuesObjectMap.put("Dataerror", eventValues);
            }
        }

        if (eventValuesObjectMap == null) {
            eventValuesObjectMap = new HashMap<>();
        }
        eventValuesObjectMap.putAll(getCommonParams());

        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, eventValuesObjectMap);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);
    }

    /**
     * Facebook-only variant. Values are parsed as strings and the common fields are added, then
     * faceBookCustomEvent overlays the common bundle again.
     */
    public static void customEventFacebook(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, String> eventValuesMap = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {

                eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();

                eventValuesMap.put("Dataerror", eventValues);
            }
        }


        if (eventValuesMap == null) {
            eventValuesMap = new HashMap<>();
        }
        eventValuesMap.putAll(getCommonParams());

        faceBookCustomEvent(eventName, eventValuesMap);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);

    }

    /**
     * Firebase-only variant with the same parsing, Dataerror fallback and null handling as
     * customEventFacebook.
     */
    public static void customEventFirebase(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, String> eventValuesMap = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {

                eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();

                eventValuesMap.put("Dataerror", eventValues);
            }
        }


        if (eventValuesMap == null) {
            eventValuesMap = new HashMap<>();
        }
        eventValuesMap.putAll(getCommonParams());

        fireBaseCustomEvent(eventName, eventValuesMap);
        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);

    }

    public static void customEventUm(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        Map<String, String> eventValuesMap = new HashMap<>();
        if (!TextUtils.isEmpty(eventValues)) {
            try {

                eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();

                eventValuesMap.put("Dataerror", eventValues);
            }
        }


        if (eventValuesMap == null) {
            eventValuesMap = new HashMap<>();
        }
        eventValuesMap.putAll(getCommonParams());

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);

    }

    /**
     * Copies the string values into a Bundle, then overlays the common bundle, so its keys win on
     * any clash. When initStatistics had no Facebook id the logger is null, and the event is
     * dropped after an error log.
     */
    private static void faceBookCustomEvent(String eventName, Map<String, String> eventValues) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : eventValues.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());
        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(eventName, bundle);
    }

    /**
     * Facebook event carrying a numeric valueToSum alongside string parameters parsed from JSON.
     * Unlike the other public methods, it neither checks the ApiManager context nor updates
     * previous_eventid.
     */
    public static void faceBookLogEvent(String eventName, double valueToSum, String eventValues) {
        Map<String, String> eventValuesMap = new HashMap<>();
        Bundle faceBookBundle = new Bundle();
        if (!TextUtils.isEmpty(eventValues)) {
            try {
                eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
                }.getType());

            } catch (Exception e) {
                e.printStackTrace();

                eventValuesMap.put("Dataerror", eventValues);
            }
        }

        for (Map.Entry<String, String> entry : eventValuesMap.entrySet()) {
            faceBookBundle.putString(entry.getKey(), entry.getValue());
        }
        faceBookBundle.putAll(getCommonBundle());
        if (appEventsLogger == null) {
            LogUtils.e(TAG, "appEventsLogger不能为空");
            return;
        }
        appEventsLogger.logEvent(eventName, valueToSum, faceBookBundle);
    }

    /**
     * Level failure: AppsFlyer um_plus_game_faillevel, the Facebook event of the same name, and
     * Firebase level_end with success 0.
     */
    public static void failLevel(String name) {
        if (ApiManager.getContext() == null) {
            return;
        }
        String event_name = "um_plus_game_faillevel";
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("game_level", name);
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            savePreviousEventId(event_name);
            LogUtils.i(TAG, "failLevel:" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_faillevelEvent(name);
        setFireBaseLevelEnd(name, 0);
    }

    /**
     * Level completion, the same as failLevel but with success 1 in the Firebase level_end event.
     */
    public static void finishLevel(String name) {
        if (ApiManager.getContext() == null) {
            return;
        }
        String event_name = "um_plus_game_finishlevel";
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("game_level", name);
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            savePreviousEventId(event_name);
            LogUtils.i(TAG, "finishLevel:" + name);
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_finishlevelEvent(name);
        setFireBaseLevelEnd(name, 1);
    }

    /**
     * Firebase spend_virtual_currency for buy. The bundle is built first, so SPUtils is read even
     * when Firebase was never set up.
     */
    private static void fireBaseBuy(String itemId, int amount, double priceUnit) {


        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemId);
        bundle.putInt("quantity", amount);
        bundle.putDouble("price", priceUnit);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("spend_virtual_currency", bundle);
    }


    private static void fireBaseBuy(String productId, String currency, String subscriptionType, String value) {

        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("af_revenue", value);
        bundle.putString("af_currency", currency);
        bundle.putString("af_content_type", subscriptionType);
        bundle.putString("af_content_id", productId);
        bundle.putAll(getCommonBundle());
        mFirebaseAnalytics.logEvent("af_purchase", bundle);
    }

    /**
     * Public entry for ad revenue bundles: it logs the bundle under eventName, then adds its value
     * to a running total.
     */
    public static void fireBaseCustomEvent(String eventName, Bundle bundle) {
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }

         mFirebaseAnalytics.logEvent(eventName, bundle);
        // The caller's bundle is changed here: value becomes the stored total plus this bundle's
        // value, which is 0.0 when absent. E.g. a stored 0.25 and a value of 0.1 give 0.35, logged
        // as Total_Ads_Revenue. If the total exceeds Constants.adrevenue, Total_Ads_Revenue_001 is
        // also logged and the total restarts at 0.
        bundle.putDouble("value",
                        Total_Ads_Revenue = bundle.getDouble("value") + SPUtils.getInstance().getFloat("Total_Ads_Revenue"));
               mFirebaseAnalytics.logEvent("Total_Ads_Revenue", bundle);
                if (Total_Ads_Revenue > Constants.adrevenue) {
                   mFirebaseAnalytics.logEvent("Total_Ads_Revenue_001", bundle);
                        Total_Ads_Revenue = 0;
                    }
                     // Stored as a float, so the running total keeps only float precision between
                     // calls.
                     SPUtils.getInstance().put("Total_Ads_Revenue",(float) Total_Ads_Revenue);

    }

    /**
     * String-map counterpart used by the custom event methods; common bundle keys override caller
     * keys with the same name.
     */
    private static void fireBaseCustomEvent(String eventName, Map<String, String> eventValues) {


        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : eventValues.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }

        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Firebase purchase event with the currency, the numeric value and an empty coupon parameter,
     * built with getCommonBundle.
     */
    private static void fireBasePay(double amount, String currency) {


        Bundle bundle = new Bundle();
        bundle.putString("coupon", "");
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        try {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, amount);


        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, bundle);
    }

    /**
     * Firebase record of item use, logged under SPEND_VIRTUAL_PROPS.
     */
    private static void fireBaseUse(String itemId, int amount, double priceUnit) {


        Bundle bundle = new Bundle();
        bundle.putString("item_name", itemId);
        bundle.putInt("quantity", amount);
        bundle.putDouble("price", priceUnit);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("SPEND_VIRTUAL_PROPS", bundle);
    }


    /**
     * Common fields for Facebook and Firebase bundles. Unlike getCommonParams it has no
     * clientuserid. The version fields read empty until initStatistics has stored them.
     */
    private static Bundle getCommonBundle() {
        String previous_eventid = getPreviousEventId();

        Bundle bundle = new Bundle();
        bundle.putString("previous_eventid", previous_eventid);
        bundle.putString("channel", SPUtils.getInstance().getString("CHANNEL"));
        bundle.putString("platform", "Android");
        bundle.putString("pottingMobSDKVersion", "2.7.0");
        bundle.putString("versionName", SPUtils.getInstance().getString("version_name", "") );
        bundle.putString("versionCode", SPUtils.getInstance().getString("version_code", ""));
        return bundle;
    }

    /**
     * Common fields merged into AppsFlyer maps and custom-event string maps. clientuserid is the
     * ApiManager user id, or the AppsFlyer device id when that is empty.
     */
    private static Map<String, String> getCommonParams() {
        Map<String, String> commonParams = new HashMap<>();
        String previous_eventid = getPreviousEventId();
        commonParams.put("previous_eventid", previous_eventid);
        commonParams.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        commonParams.put("platform", "Android");
        commonParams.put("pottingMobSDKVersion", "2.7.0");
        commonParams.put("clientuserid",
                TextUtils.isEmpty(ApiManager.mUserId) ? AppsFlyerLib.getInstance().getAppsFlyerUID(ApiManager.getContext()) : ApiManager.mUserId);
        commonParams.put("versionName", SPUtils.getInstance().getString("version_name", ""));
        commonParams.put("versionCode", SPUtils.getInstance().getString("version_code", ""));
        LogUtils.d("PreviousEventID",previous_eventid);
        return commonParams;
    }


    /**
     * Name of the last event saved by savePreviousEventId, read from the same SPUtils key it
     * writes.
     */
    private static String getPreviousEventId() {
        return SPUtils.getInstance().getString("previous_eventid");
    }


    /**
     * Creates the single instance lazily, taking the class lock on every call.
     */
    public static StatisticsManager getInstance() {
        synchronized (StatisticsManager.class) {
            if (instance == null) {
                instance = new StatisticsManager();
            }

        }
        return instance;
    }

    /**
     * Null until initStatistics runs; each Firebase helper checks it and logs an error instead of
     * sending.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created only when initStatistics gets a non-empty Facebook id. Otherwise it stays null and
     * every Facebook helper returns without sending.
     */
    private static AppEventsLogger appEventsLogger;

    /**
     * Must run before any tracking. It sets up Facebook when an id is given, then Firebase, then
     * AppsFlyer with its conversion listener and ad revenue module, and finally stores the version
     * code and name used by the common fields.
     */
    public static void initStatistics(Application application, String faceBookStatisticsId, String AF_DEV_KEY, String UmengId, String UmengChannel) {
        LogUtils.d(TAG, "faceBookStatisticsId:" + faceBookStatisticsId);
        if (!TextUtils.isEmpty(faceBookStatisticsId)) {
            FacebookSdk.setApplicationId(faceBookStatisticsId);
            FacebookSdk.sdkInitialize(application);
            AppEventsLogger.activateApp(application);
            appEventsLogger = AppEventsLogger.newLogger(application);
            LogUtils.i(TAG, faceBookStatisticsId);
        }


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);


        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Each attribute is logged. Then media_source becomes the stored channel, with a
                // fixed label as the fallback when the source is missing.
                for (String attrName : conversionData.keySet())
                    LogUtils.d(TAG, "onInstallConversionDataLoaded: " + attrName + " = " + conversionData.get(attrName));
                Object channelName = conversionData.get("media_source");
                if (channelName != null) {
                    SPUtils.getInstance().put("CHANNEL", channelName.toString());
                } else {
                    SPUtils.getInstance().put("CHANNEL", "自然安装");
                }

                // When media_source is missing this JSON holds the text null, but myCustomEvent
                // then overwrites the channel key with the value just stored.
                StatisticsManager.myCustomEvent("channel", "{\"channel\":\"" + channelName + "\"}");

                // The full conversion data is logged to AppsFlyer, sent to Unity, kept in
                // conversionData and announced to ApiManager, in that order.
                customEventAf("conversionData", new Gson().toJson(conversionData));
                LogUtils.d("conversionData", new Gson().toJson(conversionData));

                UnityPlayerBridge.sendMsg("PottingMobile", "ConversionData", new Gson().toJson(conversionData));
                StatisticsManager.conversionData =new Gson().toJson(conversionData);
                ApiManager.dataReport("conversionData", "", "", "");
            }

            @Override
            public void onConversionDataFail(String messages) {
                LogUtils.d(TAG, messages);
                // report the failure only once
                if(!isUp) {
                    // A message that is not a JSON object fails to parse, so customEventAf stores
                    // it under Dataerror.
                    customEventAf("conversionDataError", messages);
                    isUp = true;
                }
            }


            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                // Open-attribution data is logged and forwarded as a custom event to all three
                // SDKs.
                for (String attrName : attributionData.keySet()) {
                    LogUtils.d(TAG, "onAppOpenAttribution: " + attrName + " = " + attributionData.get(attrName));


                }

                StatisticsManager.myCustomEvent("onAppOpenAttributionData", new Gson().toJson(attributionData));

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                LogUtils.d(TAG, "onAttributionFailure" + errorMessage);


            }
        };

        if (TextUtils.isEmpty(AF_DEV_KEY)) {
            AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, application);
        } else {
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, application);
        }

        // Tracking begins only with start, after init has set the key and the conversion listener.
        AppsFlyerLib.getInstance().start(application);


        AppsFlyerAdRevenue.Builder builder =
                new AppsFlyerAdRevenue.Builder(application)
                        .addNetworks(
                                AppsFlyerAdRevenueWrapperType.GOOGLE_ADMOB
                        )

                        .adEventListener(new Consumer<AppsFlyerAdEvent>() {
                            @Override
                            public void accept(AppsFlyerAdEvent data) {
                                data.getAdNetworkEventType();
                                data.getAdNetworkPayload();
                                data.getAdNetworkActionName();
                            }
                        });


        // A failure to set up ad revenue is printed and ignored, so the rest of the setup still
        // runs.
        try {
            AppsFlyerAdRevenue.initialize(builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }


        
        LogUtils.i(TAG, AF_DEV_KEY);

        // Version values are stored as strings, matching the string reads in getCommonBundle and
        // getCommonParams.
        SPUtils.getInstance().put("version_code", String.valueOf(PackageUtils.getVersionCode(application)));
        SPUtils.getInstance().put("version_name", PackageUtils.getVersionName(application));
        LogUtils.d(TAG, "" + PackageUtils.getVersionName(application));
        LogUtils.d(TAG, "" + PackageUtils.getVersionCode(application));
    }


    /**
     * Facebook copy of the currency bonus with numeric parameter types; it is skipped without a
     * log when the logger is null.
     */
    private static void logUm_plus_game_bonusEvent(double game_coin, int game_source) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putDouble("game_coin", game_coin);
        parameters.putInt("game_source", game_source);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", parameters);
    }

    private static void logUm_plus_game_bonusEvent(String game_item, int game_amount, double game_price, int game_source) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_item", game_item);
        parameters.putInt("game_amount", game_amount);
        parameters.putDouble("game_price", game_price);
        parameters.putInt("game_source", game_source);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_bonus", parameters);
    }

    private static void logUm_plus_game_buyEvent(String productId, String currency, String subscriptionType, String value) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("af_revenue", value);
        parameters.putString("af_currency", currency);
        parameters.putString("af_content_type", subscriptionType);
        parameters.putString("af_content_id", productId);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("af_purchase", parameters);
    }

    private static void logUm_plus_game_faillevelEvent(String game_level) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_level", game_level);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_faillevel", parameters);
    }

    private static void logUm_plus_game_finishlevelEvent(String game_level) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_level", game_level);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_finishlevel", parameters);

    }

    /**
     * Facebook copy of a cash payment, used by the three-argument pay.
     */
    private static void logUm_plus_game_payEvent(double game_cash, int game_source, double game_coin) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putDouble("game_cash", game_cash);
        parameters.putInt("game_source", game_source);
        parameters.putDouble("game_coin", game_coin);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", parameters);
    }

    /**
     * Logs a Facebook purchase. new BigDecimal(double) keeps the full binary value, so 3.493
     * arrives with many trailing digits. An unknown or null currency code throws from
     * Currency.getInstance; the exception is caught and the event is dropped.
     */
    private static void logUm_plus_game_payEvent(double value, String currency) {
        if (appEventsLogger == null) return;
        try {
            BigDecimal priceBigDecimal = new BigDecimal(value);
            Bundle bundle = new Bundle();
            bundle.putAll(getCommonBundle());
            appEventsLogger.logPurchase(priceBigDecimal, Currency.getInstance(currency), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Facebook copy of buy, logged as um_plus_game_pay with item, amount and unit price.
     */
    private static void logUm_plus_game_payEvent(String game_item, int game_amount, double game_price) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_item", game_item);
        parameters.putInt("game_amount", game_amount);
        parameters.putDouble("game_price", game_price);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_pay", parameters);
    }

    private static void logUm_plus_game_startlevelEvent(String game_level) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_level", game_level);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_startlevel", parameters);
    }

    /**
     * Public Facebook helper for item use; use also reaches it after its AppsFlyer call.
     */
    public static void logUm_plus_game_useEvent(String game_item, int game_amount, double game_price) {
        if (appEventsLogger == null) return;
        Bundle parameters = new Bundle();
        parameters.putString("game_item", game_item);
        parameters.putInt("game_amount", game_amount);
        parameters.putDouble("game_price", game_price);
        parameters.putAll(getCommonBundle());
        appEventsLogger.logEvent("um_plus_game_use", parameters);
    }

    /**
     * Forwards JSON values to AppsFlyer, Firebase and Facebook in the same way as customEvent. Its
     * maps get only channel, platform and SDK version, with no previous_eventid or clientuserid,
     * although the Facebook and Firebase helpers still add the full common bundle.
     */
    public static void myCustomEvent(String eventName, String eventValues) {
        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValuesObjectMap = new HashMap<>();
        Map<String, String> eventValuesMap = new HashMap<>();
        try {
            eventValuesObjectMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, Object>>() {
            }.getType());
            eventValuesMap = new Gson().fromJson(eventValues, new TypeToken<Map<String, String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            // On a parse failure the raw text is kept under DataError, spelled differently from
            // the Dataerror key used by the other methods.
            eventValuesObjectMap.put("DataError", eventValues);
            eventValuesMap.put("DataError", eventValues);
        }

        // Any channel key from the parsed JSON is replaced here by the channel stored in SPUtils.
        eventValuesObjectMap.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        eventValuesObjectMap.put("platform", "Android");
        eventValuesObjectMap.put("pottingMobSDKVersion", "2.7.0");

        eventValuesMap.put("channel", SPUtils.getInstance().getString("CHANNEL"));
        eventValuesMap.put("platform", "Android");
        eventValuesMap.put("pottingMobSDKVersion", "2.7.0");

        AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), eventName, eventValuesObjectMap);

        fireBaseCustomEvent(eventName, eventValuesMap);
        faceBookCustomEvent(eventName, eventValuesMap);

        savePreviousEventId(eventName);
        LogUtils.i(TAG, "eventName:" + eventName + "  eventValues:" + eventValues);

    }

    private static void onFireBasePlayerSignIn(String from, String userId) {


        Bundle bundle = new Bundle();
        bundle.putString("method", from);
        bundle.putString("userId", userId);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Cash payment with coin amount and source, sent to AppsFlyer and Facebook only, with no
     * Firebase event.
     */
    public static void pay(double game_cash, double game_coin, int game_source) {

        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_pay";
        eventValue.put("game_cash", String.valueOf(game_cash));
        eventValue.put("game_source", String.valueOf(game_source));
        eventValue.put("game_coin", String.valueOf(game_coin));


        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "pay" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_payEvent(game_cash, game_source, game_coin);
    }

    /**
     * Item payment variant that sends only to AppsFlyer.
     */
    public static void pay(double game_cash, String game_item, int game_amount, double game_price, int game_source) {

        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_pay";
        eventValue.put("game_cash", String.valueOf(game_cash));
        eventValue.put("game_source", String.valueOf(game_source));
        eventValue.put("game_item", game_item);
        eventValue.put("game_amount", String.valueOf(game_amount));
        eventValue.put("game_coin", String.valueOf(game_price));


        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(), event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "pay" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each tracked event name overwrites the single stored value, so only the most recent one is
     * kept.
     */
    private static void savePreviousEventId(String event_name) {
        SPUtils.getInstance().put("previous_eventid", event_name);
    }

    /**
     * Firebase earn_virtual_currency with the numeric source as virtual_currency_name and the coin
     * amount as value.
     */
    private static void setFireBaseEarnVirtualMoney(double game_coin, int game_source) {


        Bundle bundle = new Bundle();
        bundle.putInt("virtual_currency_name", game_source);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, game_coin);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("earn_virtual_currency", bundle);
    }

    private static void setFireBaseEarnVirtualProduct(String game_item, int game_amount, double game_price, int game_source) {
        Bundle bundle = new Bundle();
        bundle.putString("item_name", game_item);
        bundle.putInt("quantity", game_amount);
        bundle.putDouble("price", game_price);
        bundle.putInt("virtual_currency_name", game_source);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("earn_virtual_currency", bundle);
    }

    /**
     * success is 1 when called from finishLevel and 0 when called from failLevel.
     */
    private static void setFireBaseLevelEnd(String level, int success) {
        Bundle bundle = new Bundle();
        bundle.putString("level_name", level);
        bundle.putInt("success", success);

        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("level_end", bundle);
    }

    private static void setFireBaseLevelStart(String level) {
        Bundle bundle = new Bundle();
        bundle.putString("level_name", level);
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("level_start", bundle);
    }

    private static void setFireBasePlayerLevel(int level) {

        Bundle bundle = new Bundle();
        bundle.putString("level", String.valueOf(level));
        bundle.putAll(getCommonBundle());
        if (mFirebaseAnalytics == null) {
            LogUtils.e(TAG, "mFirebaseAnalytics不能为空");
            return;
        }
        mFirebaseAnalytics.logEvent("level_up", bundle);

    }

    /**
     * Level start: AppsFlyer first, then Firebase level_start, then Facebook. The log line runs
     * even if AppsFlyer throws.
     */
    public static void startLevel(String name) {
        if (ApiManager.getContext() == null) {
            return;
        }
        String event_name = "um_plus_game_startlevel";
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("game_level", name);
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(),
                    event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.i(TAG, "startLevel:" + name);
        setFireBaseLevelStart(name);
        logUm_plus_game_startlevelEvent(name);
    }

    /**
     * Item use: um_plus_game_use on AppsFlyer and Facebook, and SPEND_VIRTUAL_PROPS on Firebase.
     */
    public static void use(String itemId, int amount, double priceUnit) {

        if (ApiManager.getContext() == null) {
            return;
        }
        Map<String, Object> eventValue = new HashMap<>();
        String event_name = "um_plus_game_use";

        eventValue.put("game_item", itemId);
        eventValue.put("game_amount", String.valueOf(amount));
        eventValue.put("game_price", String.valueOf(priceUnit));
        eventValue.putAll(getCommonParams());
        try {
            AppsFlyerLib.getInstance().logEvent(ApiManager.getContext().getApplicationContext(),
                    event_name, eventValue);
            StatisticsManager.savePreviousEventId(event_name);
            LogUtils.i(TAG, "use" + eventValue.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        logUm_plus_game_useEvent(itemId, amount, priceUnit);

        fireBaseUse(itemId, amount, priceUnit);
    }


    /**
     * Validates an in-app purchase through AppsFlyer and logs it.
     *
     * @param price                 in-app item price
     * @param currency              the purchase currency
     * @param additionalParameters  extra parameter key values
     */
    public static void validateAndTrackInAppPurchase(final Context context, String publicKey, String signature, String purchaseData, String price, final String currency, HashMap<String, String> additionalParameters) {

        // AppsFlyer validates and logs the purchase; the listener registered next only writes the
        // result to the log.
        AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, publicKey, signature, purchaseData, price, currency, additionalParameters);
        AppsFlyerLib.getInstance().registerValidatorListener(context, new AppsFlyerInAppPurchaseValidatorListener() {
            @Override
            public void onValidateInApp() {
                LogUtils.d(TAG, "Purchase validated successfully");

            }

            @Override
            public void onValidateInAppFailure(String error) {
                LogUtils.d(TAG, "onValidateInAppFailure called: " + error);
            }
        });
    }

    /**
     * Validates a Google Play purchase through ApiManager. It keeps the purchase stored until
     * validation succeeds, reports the result to Unity and, when the server allows, to the
     * analytics SDKs. Price is in micros.
     */
    public static void validateAndTrackInAppPurchase(String PublicKey, String Signature, String PurchaseData, final long Price, final String Currency,String skuType,String Subscription) {
        Log.e(TAG, "validateAndTrackInAppPurchase");
        // fastjson maps the purchase JSON onto PurchaseBean; a null result ends the call before
        // anything is stored or reported.
        PurchaseBean purchaseBean = JSONObject.parseObject(PurchaseData, PurchaseBean.class);
        if (purchaseBean == null) {
            return;
        }
        // skuType inapp maps to 0, subs to 1, and any other value to -1.
        int Type = -1;
        if(TextUtils.equals("inapp",skuType)){
            Type = 0;
        }
        if(TextUtils.equals("subs",skuType)){
            Type = 1;
        }

        PurchaseObj purchaseObj = new PurchaseObj();
        purchaseObj.setPublicKey(PublicKey);
        purchaseObj.setSignature(Signature);
        purchaseObj.setPurchaseData(PurchaseData);
        purchaseObj.setPrice(Price);
        purchaseObj.setCurrency(Currency);
        purchaseObj.setPurchaseBean(purchaseBean);
        purchaseObj.setType(Type);
        purchaseObj.setActId(Subscription);
        // The purchase is saved before validation and cleared only on success, so a purchase whose
        // validation failed stays in SPUtils under PurchaseObj until a later purchase overwrites
        // the fixed key.
        SPUtils.getInstance().put("PurchaseObj", JSONObject.toJSON(purchaseObj).toString());
        ApiManager.googleValidate(purchaseBean.getPurchaseToken(), purchaseBean.getOrderId(), purchaseBean.getProductId(), Type,Subscription, new NetCallBack() {
            @Override
            public void success(String decryptData) {
                SPUtils.getInstance().put("PurchaseObj", "");
                String transType = TextUtils.isEmpty(Currency) ? "USD" : Currency;

                // the purchase is reported only when uploadstate is 0
                JSONObject validateResult = JSON.parseObject(decryptData);
                // The server's orderstate is added to the original purchase JSON for the Unity
                // Validate message. Revenue goes to analytics through buyProduct only when
                // uploadstate is 0, with USD used when no currency was given.
                Integer uploadstate = validateResult.getInteger("uploadstate");
                JSONObject alldata = JSON.parseObject(PurchaseData);
                alldata.put("orderstate",validateResult.getInteger("orderstate"));
                UnityPlayerBridge.sendMsg("PottingMobile", "Validate", alldata.toJSONString());
                if(uploadstate == 0){
                    buyProduct(Price, purchaseBean.getProductId(), transType);
                }

            }

            @Override
            public void failed(String msg) {
                // On failure only a custom event with the product, order and user id is sent, and
                // the saved PurchaseObj is kept.
                JSONObject jsonData = new JSONObject();
                jsonData.put("skuid", purchaseBean.getProductId());
                jsonData.put("orderid", purchaseBean.getOrderId());
                jsonData.put("userid", ApiManager.mUserId);
                StatisticsManager.customEvent("youloftpayuploadfail",jsonData.toJSONString());
            }
        });
        // Reported once googleValidate returns, whatever the outcome. money is the full price in
        // units without the 70% cut used by buyProduct; e.g. 4990000 micros gives 4.99.
        JSONObject extData = new JSONObject();
        extData.put("money", new BigDecimal(String.valueOf(Price)).divide(new BigDecimal("1000000")));
        extData.put("currency", Currency);
        ApiManager.dataReport("payed", purchaseBean.getProductId(), "内购", extData);
    }


}
