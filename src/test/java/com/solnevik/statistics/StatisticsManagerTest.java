/*
 * Tests how StatisticsManager spreads level, purchase, ad revenue and custom events across
 * AppsFlyer, Facebook and Firebase, plus its reports to the game API server and its messages to
 * the game. Before each test, statistics are initialised and the test waits until the conversion
 * data has reached both the game and the server. Every recorder is then cleared, so each test sees
 * only what its own calls produced. Helpers pick events by name, and only also asserts there was
 * exactly one AppsFlyer event of that name. Purchase tests mark tokens paid on the server and
 * check the Validate messages, the revenue events and the saved PurchaseObj entry.
 */
package com.solnevik.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.appsflyer.AppsFlyerLib;
import com.code.youloft.Constants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.SdkTestCase;
import com.solnevik.api.ApiManager;
import com.solnevik.core.utils.SPUtils;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class StatisticsManagerTest extends SdkTestCase {
    /**
     * Purchase data whose orderId o1, productId gem and purchaseToken tok1 the purchase assertions
     * look for.
     */
    private static final String DATA = "{\"orderId\":\"o1\",\"productId\":\"gem\",\"purchaseToken\":\"tok1\"}";
    private final AppsFlyerLib af = AppsFlyerLib.getInstance();

    @Before
    public void initStatistics() throws Exception {
        StatisticsManager.initStatistics(activity.getApplication(), "fb-id", "af-key", "", "");
        // Initialisation finishes asynchronously. Waiting for both the game message and the server
        // report keeps its late events out of the records the test is about to clear.
        assertTrue(await(() -> !messages("ConversionData").isEmpty() && report("conversionData") != null));
        clearRecords();
    }

    /**
     * Used both in setup and in convert. Without it, events from earlier steps would break only,
     * which demands exactly one event of a name.
     */
    private void clearRecords() {
        af.events.clear();
        af.validatedPurchases.clear();
        AppEventsLogger.events.clear();
        firebase().events.clear();
        server.reports.clear();
        UnityPlayer.messages.clear();
    }

    private static FirebaseAnalytics firebase() {
        return FirebaseAnalytics.getInstance(null);
    }

    private static List<Bundle> firebaseEvents(String name) {
        List<Bundle> found = new ArrayList<>();
        for (FirebaseAnalytics.Logged e : firebase().events) if (e.name.equals(name)) found.add(e.params);
        return found;
    }

    private static List<AppEventsLogger.Event> facebookEvents(String name) {
        List<AppEventsLogger.Event> found = new ArrayList<>();
        for (AppEventsLogger.Event e : AppEventsLogger.events) if (e.name.equals(name)) found.add(e);
        return found;
    }

    private JSONObject report(String event) {
        // Returns the first server report whose event matches, or null, which the await conditions
        // use to wait for a report to arrive.
        for (JSONObject r : server.reports) if (event.equals(r.getString("event"))) return r;
        return null;
    }

    private static Map<String, Object> only(String afName) {
        List<AppsFlyerLib.Event> found = afEvents(afName);
        assertEquals(afName, 1, found.size());
        return found.get(0).values;
    }

    private static void validate() {
        // The price 4990000 is in micros, so the server reports money 4.99.
        StatisticsManager.validateAndTrackInAppPurchase("pk", "sig", DATA, 4990000L, "USD", "inapp", "");
    }

    // ---- 16: game events with common params and the previous_eventid chain ----

    @Test
    public void gameEventsReachAllThreeWithCommonParamsAndChain() {
        // finishLevel carries the previous event's name, um_plus_game_startlevel, in
        // previous_eventid, along with the common channel, platform and SDK version params.
        // Firebase gets the same steps as level_start and level_end with success 1.
        StatisticsManager.startLevel("L1");
        StatisticsManager.finishLevel("L1");
        Map<String, Object> fin = only("um_plus_game_finishlevel");
        assertEquals("um_plus_game_startlevel", fin.get("previous_eventid"));
        assertEquals("L1", fin.get("game_level"));
        assertEquals("test_network", fin.get("channel"));
        assertEquals("Android", fin.get("platform"));
        assertEquals("2.7.0", fin.get("pottingMobSDKVersion"));
        assertEquals(1, facebookEvents("um_plus_game_startlevel").size());
        Bundle meta = facebookEvents("um_plus_game_finishlevel").get(0).params;
        assertEquals("test_network", meta.getString("channel"));
        assertEquals("2.7.0", meta.getString("pottingMobSDKVersion"));
        assertEquals("L1", firebaseEvents("level_start").get(0).getString("level_name"));
        Bundle end = firebaseEvents("level_end").get(0);
        assertEquals(1, end.getInt("success"));
        assertEquals("Android", end.getString("platform"));
    }

    // ---- 17: buyProduct ----

    @Test
    public void buyProductReports70PercentAndConvertsMicros() throws Exception {
        // The double form reports 70% of the price: 10.0 gives 7.0 to AppsFlyer, to Firebase and
        // to the payed server report, in USD.
        StatisticsManager.buyProduct(10.0, "gem");
        assertEquals(7.0, (Double) only("af_purchase").get("af_revenue"), 1e-9);
        assertEquals(7.0, firebaseEvents("purchase").get(0).getDouble("value"), 1e-9);
        assertTrue(await(() -> report("payed") != null));
        JSONObject payed = report("payed");
        assertEquals("gem", payed.getString("id"));
        assertEquals(7.0, payed.getJSONObject("ext").getDoubleValue("money"), 1e-9);
        assertEquals("USD", payed.getJSONObject("ext").getString("currency"));

        clearRecords();
        // The micros form divides by a million before taking 70%: 4990000 becomes 4.99 and then
        // 3.493. This goes to AppsFlyer as a string with currency EUR, and to Facebook as
        // valueToSum.
        StatisticsManager.buyProduct(4990000L, "gem", "EUR");
        Map<String, Object> v = only("af_purchase");
        assertEquals(3.493, Double.parseDouble((String) v.get("af_revenue")), 1e-9);
        assertEquals("EUR", v.get("af_currency"));
        AppEventsLogger.Event meta = facebookEvents("fb_mobile_purchase").get(0);
        assertEquals(3.493, meta.valueToSum, 1e-9);
        assertEquals("EUR", meta.params.getString("fb_currency"));
    }

    // ---- 18: fireBaseCustomEvent(name, bundle) running ad-revenue total ----

    @Test
    public void adRevenueTotalAccumulatesAndStartsOverPastThreshold() {
        // With a 0.05 threshold the running totals are 0.02, 0.04 and 0.06. 0.06 passes the
        // threshold, so Total_Ads_Revenue_001 is logged once with 0.06 and the total starts over,
        // making the fourth total 0.01. Every impression is still logged as ad_impression.
        Constants.adrevenue = 0.05;
        for (double value : new double[]{0.02, 0.02, 0.02, 0.01}) {
            Bundle b = new Bundle();
            b.putDouble("value", value);
            StatisticsManager.fireBaseCustomEvent("ad_impression", b);
        }
        assertEquals(4, firebaseEvents("ad_impression").size());
        List<Bundle> totals = firebaseEvents("Total_Ads_Revenue");
        double[] expected = {0.02, 0.04, 0.06, 0.01};
        for (int i = 0; i < 4; i++) assertEquals(expected[i], totals.get(i).getDouble("value"), 1e-6);
        List<Bundle> passed = firebaseEvents("Total_Ads_Revenue_001");
        assertEquals(1, passed.size());
        assertEquals(0.06, passed.get(0).getDouble("value"), 1e-6);
    }

    // ---- 19: purchase validation, server and AppsFlyer forms ----

    @Test
    public void paidPurchaseIsValidatedReportedOnceAndCleared() throws Exception {
        // With tok1 paid, the game gets orderstate 1 and AppsFlyer gets af_purchase typed by
        // productId. The server's payed report is 4.99, the full micros price with no 70% cut, and
        // the saved PurchaseObj is emptied.
        server.markPaid("tok1");
        validate();
        assertTrue(await(() -> !messages("Validate").isEmpty() && report("payed") != null));
        JSONObject msg = JSON.parseObject(messages("Validate").get(0));
        assertEquals(1, msg.getIntValue("orderstate"));
        assertEquals("o1", msg.getString("orderId"));
        assertEquals("gem", only("af_purchase").get("af_content_type"));
        JSONObject ext = report("payed").getJSONObject("ext");
        assertEquals(4.99, ext.getDoubleValue("money"), 1e-9);
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));

        // This overload, which takes a context and a price string, hands the purchase data
        // straight to AppsFlyer's validation.
        StatisticsManager.validateAndTrackInAppPurchase(activity, "pk", "sig", DATA, "4.99", "USD", new HashMap<String, String>());
        assertEquals(Arrays.asList(DATA), af.validatedPurchases);
    }

    // ---- 20: AppsFlyer conversion data ----

    private void convert(Map<String, Object> data) throws Exception {
        clearRecords();
        af.conversionData = data;
        af.start(activity.getApplication());
        assertTrue(await(() -> !messages("ConversionData").isEmpty() && report("conversionData") != null));
        // Firing startLevel afterwards yields one event whose channel shows what the conversion
        // data set.
        StatisticsManager.startLevel("L");
    }

    @Test
    public void conversionDataSetsChannelAndIsReported() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("media_source", "net2");
        convert(data);
        assertEquals("net2", JSON.parseObject(messages("ConversionData").get(0)).getString("media_source"));
        assertEquals("net2", only("um_plus_game_startlevel").get("channel"));

        // Without media_source, the channel falls back to a fixed text.
        data.clear();
        data.put("campaign", "c");
        convert(data);
        assertEquals("自然安装", only("um_plus_game_startlevel").get("channel"));

        // isUp is cleared by reflection before two starts with null conversion data. Only one
        // conversionDataError event, carrying a Dataerror value, is expected from the two starts.
        ReflectionHelpers.setStaticField(StatisticsManager.class, "isUp", false);
        af.conversionData = null;
        af.start(activity.getApplication());
        af.start(activity.getApplication());
        settle();
        assertNotNull(only("conversionDataError").get("Dataerror"));
    }

    // ---- rules: events ----

    @Test
    public void nothingIsSentWithoutContext() {
        // With a null context, nothing reaches any of the three services. The context is restored
        // before the assertions, so a failing assertion does not leave it null.
        ApiManager.setContext(null);
        StatisticsManager.startLevel("L1");
        StatisticsManager.customEvent("ev", "{}");
        StatisticsManager.buyProduct(1.0, "gem");
        ApiManager.setContext(activity);
        assertTrue(af.events.isEmpty());
        assertTrue(AppEventsLogger.events.isEmpty());
        assertTrue(firebase().events.isEmpty());
    }

    @Test
    public void customEventWithJsonObjectKeepsTypesForAppsFlyer() {
        // Values from a JSON object keep their types for AppsFlyer, so 1 stays numeric, while
        // Firebase receives it as the string 1. The common channel is added alongside.
        StatisticsManager.customEvent("ev", "{\"a\":1,\"b\":\"x\"}");
        Map<String, Object> v = only("ev");
        assertEquals(1.0, ((Number) v.get("a")).doubleValue(), 0);
        assertEquals("x", v.get("b"));
        assertEquals("test_network", v.get("channel"));
        assertEquals("1", firebaseEvents("ev").get(0).getString("a"));
        assertEquals("x", facebookEvents("ev").get(0).params.getString("b"));
    }

    @Test
    public void customEventWithTextThatIsNotJsonSendsDataerror() {
        // Text that is not JSON is sent whole under Dataerror to all three services.
        StatisticsManager.customEvent("ev", "hello world");
        assertEquals("hello world", only("ev").get("Dataerror"));
        assertEquals("hello world", firebaseEvents("ev").get(0).getString("Dataerror"));
        assertEquals("hello world", facebookEvents("ev").get(0).params.getString("Dataerror"));
    }

    @Test
    public void customEventWithNullIsSentWithCommonParamsOnly() {
        // The literal text null yields an event carrying only the seven common keys, and it is
        // still sent once to Firebase and once to Facebook.
        StatisticsManager.customEvent("ev", "null");
        assertEquals(new HashSet<>(Arrays.asList("previous_eventid", "channel", "platform", "pottingMobSDKVersion",
                "clientuserid", "versionName", "versionCode")), only("ev").keySet());
        assertEquals(1, firebaseEvents("ev").size());
        assertEquals(1, facebookEvents("ev").size());
    }

    // ---- rules: purchases ----

    @Test
    public void failedValidationKeepsPurchaseReportsFailureAndIsSentAgain() throws Exception {
        // Re-initialising with a wrong secret makes the upload fail. AppsFlyer gets
        // youloftpayuploadfail with skuid and orderid, the game gets no Validate message, and the
        // purchase data stays saved in PurchaseObj.
        ApiManager.init(activity, GAME_ID, "wrong-secret", false);
        server.markPaid("tok1");
        validate();
        assertTrue(await(() -> !afEvents("youloftpayuploadfail").isEmpty()));
        Map<String, Object> fail = only("youloftpayuploadfail");
        assertEquals("gem", fail.get("skuid"));
        assertEquals("o1", fail.get("orderid"));
        assertTrue(messages("Validate").isEmpty());
        assertEquals(DATA, JSON.parseObject(SPUtils.getInstance().getString("PurchaseObj")).getString("purchaseData"));

        ApiManager.init(activity, GAME_ID, SECRET, false);
        // Once the right secret is back, ReUpPurchaseData sends the saved purchase again. It
        // validates with orderstate 1, yields one af_purchase and empties PurchaseObj.
        ApiManager.ReUpPurchaseData();
        assertTrue(await(() -> !messages("Validate").isEmpty()));
        assertEquals(1, JSON.parseObject(messages("Validate").get(0)).getIntValue("orderstate"));
        assertEquals(1, afEvents("af_purchase").size());
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }

    @Test
    public void secondValidationOfPaidOrderReportsNoSecondRevenue() throws Exception {
        server.markPaid("tok1");
        validate();
        assertTrue(await(() -> messages("Validate").size() == 1));
        // Validating the same paid order twice gives two paid Validate messages, but only the
        // first one produces an af_purchase.
        validate();
        assertTrue(await(() -> messages("Validate").size() == 2));
        assertEquals(1, JSON.parseObject(messages("Validate").get(1)).getIntValue("orderstate"));
        assertEquals(1, afEvents("af_purchase").size());
    }

    @Test
    public void unpaidOrderReachesGameWithoutRevenue() throws Exception {
        // Without markPaid, the order validates with orderstate 0, and no revenue event reaches
        // AppsFlyer or Firebase.
        validate();
        assertTrue(await(() -> !messages("Validate").isEmpty()));
        assertEquals(0, JSON.parseObject(messages("Validate").get(0)).getIntValue("orderstate"));
        assertTrue(afEvents("af_purchase").isEmpty());
        assertTrue(firebaseEvents("purchase").isEmpty());
    }
}
