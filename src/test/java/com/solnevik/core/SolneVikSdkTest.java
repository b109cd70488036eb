/*
 * Tests the public SolneVikSdk entry points against the stub game API server and the shadowed
 * platform. Each test starts from SdkTestCase's fresh state. The extra setup clears SolneVikSdk's
 * stored game id and secret and gives the package one known signature, so tests that need initApi
 * call it themselves and the signature check always sees the same certificate. Results are read
 * back from the server's recorded requests, the messages sent to the game, started activities,
 * logs and process state.
 */
package com.solnevik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.os.Process;

import com.appsflyer.AppsFlyerLib;
import com.code.youloft.Constants;
import com.facebook.FacebookSdk;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayerEntity;
import com.solnevik.SdkTestCase;
import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.NetCallBack;
import com.solnevik.core.utils.SPUtils;
import com.unity3d.player.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class SolneVikSdkTest extends SdkTestCase {
    /** SHA1 of the bytes of "test-cert", as keytool prints it. */
    private static final String CERT_SHA1 = "93:37:6A:F3:D0:3F:E1:27:93:F9:43:B3:85:DA:51:7D:5B:A9:C6:A3";

    @Before
    public void forgetInitApi() {
        // Reset through reflection because these static fields would otherwise keep the previous
        // test's values in the same JVM.
        ReflectionHelpers.setStaticField(SolneVikSdk.class, "mGameId", null);
        ReflectionHelpers.setStaticField(SolneVikSdk.class, "mGameSecret", null);
        // One fixed signature makes the fingerprint computed by the check equal to CERT_SHA1,
        // which the initApi tests place in the server's accepted list.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("test-cert".getBytes())};
    }

    private String startedUrl() {
        // Returns null when no activity was started, so a refusal shows as null; otherwise the
        // started activity must be WebViewActivity, and its Url extra is returned.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null) return null;
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("Url");
    }

    private void initApi() throws Exception {
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        // initApi's config sync answers on a background thread; settle lets its callback run
        // before the test goes on.
        settle();
    }

    // 1. setDebug
    @Test
    public void setDebugTurnsTheSdkLogOnAndOff() {
        SolneVikSdk.setDebug(true);
        SolneVikSdk.showGameRecommend(activity);
        SolneVikSdk.setDebug(false);
        SolneVikSdk.showGameRecommend(activity);
        // Only the call made while debug was on may log under the SolneVikSdk tag, so exactly one
        // entry is expected.
        assertEquals(1, ShadowLog.getLogsForTag("SolneVikSdk").size());
        // setDebug(false) also resets Constants.isDebug.
        assertFalse(Constants.isDebug);
    }

    // 2. initUnityAdSdk
    @Test
    public void initUnityAdSdkStartsStatisticsAndSendsTheParameters() throws Exception {
        // With no context set, the test checks that initUnityAdSdk installs the given activity as
        // ApiManager's context.
        ApiManager.setContext(null);
        SolneVikSdk.initUnityAdSdk(activity, "", "fb-id", "af-key", "", "", "", "");
        assertEquals(activity, ApiManager.getContext());
        assertEquals("fb-id", FacebookSdk.applicationId);
        assertEquals("af-key", AppsFlyerLib.getInstance().devKey);
        // The parameter report is sent asynchronously, so the test waits until the server has
        // recorded it.
        assertTrue(await(() -> server.parameters.size() == 1));
        assertEquals("fb-id", server.parameters.get(0).getString("statisticsid"));
        assertTrue("no sign-in under the placeholder APP_ID", messages("Login").isEmpty());
    }

    @Test
    public void initUnityAdSdkResendsAPurchaseThatNeverValidated() throws Exception {
        // Stores a pending in-app purchase of 990000 micros whose purchaseData carries token t9,
        // and tells the stub server that this token is paid.
        SPUtils.getInstance().put("PurchaseObj", "{\"type\":0,\"price\":990000,\"currency\":\"USD\",\"purchaseData\":"
                + "\"{\\\"orderId\\\":\\\"GPA.9\\\",\\\"productId\\\":\\\"coins\\\",\\\"purchaseToken\\\":\\\"t9\\\"}\"}");
        server.markPaid("t9");
        SolneVikSdk.initUnityAdSdk(activity, "", "", "af-key", "", "", "", "");
        assertTrue(await(() -> messages("Validate").size() == 1));
        // The game receives the validation answer on its Validate method, and the stored entry is
        // empty afterwards.
        assertTrue(messages("Validate").get(0).contains("\"orderstate\":1"));
        assertEquals("", SPUtils.getInstance().getString("PurchaseObj"));
    }

    @Test
    public void initUnityAdSdkSignsInToPlayGamesWithARealAppId() throws Exception {
        // Setting the APP_ID meta-data to a numeric id makes initUnityAdSdk try a Play Games
        // sign-in.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.gms.games.APP_ID", "123456789");
        SolneVikSdk.initUnityAdSdk(activity, "", "", "", "", "", "", "");
        assertTrue(await(() -> messages("Login").size() == 1));
        // With no player signed in, the first attempt reports Code -1.
        assertTrue(messages("Login").get(0).startsWith("{\"Code\":-1"));

        // After a player signs in, a second init reports that player and stores the id for later
        // API calls.
        PlayGames.signIn(new PlayerEntity("player-7", "Seven", null));
        SolneVikSdk.initUnityAdSdk(activity, "", "", "", "", "", "", "");
        assertTrue(await(() -> messages("Login").size() == 2));
        assertTrue(messages("Login").get(1).contains("\"id\":\"player-7\""));
        assertEquals("player-7", ApiManager.mUserId);
    }

    @Test
    public void initUnityAdSdkWaitsForThePromptAndReportsSignInFailures() throws Exception {
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.google.android.gms.games.APP_ID", "123456789");
        // Three calls in a row, with a player chosen at the prompt, then an error loading the
        // player, then a sign-in error; each call adds one Login message, in that order.
        PlayGames.playerAtPrompt = new PlayerEntity("player-8", "Eight", null);
        SolneVikSdk.initUnityAdSdk(activity, "", "", "", "", "", "", "");
        assertTrue(await(() -> messages("Login").size() == 1));
        assertTrue(messages("Login").get(0), messages("Login").get(0).contains("\"id\":\"player-8\""));

        PlayGames.playersError = new IllegalStateException("no network");
        SolneVikSdk.initUnityAdSdk(activity, "", "", "", "", "", "", "");
        assertTrue(await(() -> messages("Login").size() == 2));
        assertTrue(messages("Login").get(1).contains("no network"));

        PlayGames.signInError = new IllegalStateException("offline");
        SolneVikSdk.initUnityAdSdk(activity, "", "", "", "", "", "", "");
        assertTrue(await(() -> messages("Login").size() == 3));
        assertTrue(messages("Login").get(2).contains("offline"));
    }

    // 3. initApi: config sync and the signature check
    @Test
    public void initApiTakesTheAdRevenueThresholdAndKeepsASignedApp() throws Exception {
        java.util.Map<String, String> config = new java.util.HashMap<>();
        config.put("adrevenuekey", "0.05");
        // The list holds one other entry followed by the real fingerprint, so the check passes on
        // the second entry.
        config.put("_youloftsign", "00:11," + CERT_SHA1);
        startServer(config);
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        // The text 0.05 from adrevenuekey becomes the double threshold; the test waits until the
        // sync has set it.
        assertTrue(await(() -> Constants.adrevenue == 0.05));
        assertFalse(activity.isFinishing());
        // A passing check neither finishes the activity nor kills the process.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void initApiEndsTheAppOnACertificateNotInTheList() throws Exception {
        // The only entry differs from CERT_SHA1, so the check finishes the activity and kills the
        // process; the shadow records the kill without ending the test.
        startServer(Collections.singletonMap("_youloftsign", "00:11:22"));
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        assertTrue(await(() -> activity.isFinishing()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aWrongSecretEndsInFailed() throws Exception {
        // The stub server checks the sign, so a request signed with another secret must come back
        // through failed.
        ApiManager.init(activity, GAME_ID, "wrong-secret", false);
        AtomicReference<String> failed = new AtomicReference<>();
        ApiManager.configSync("0", 0, new NetCallBack() {
            @Override
            public void success(String result) {
            }

            @Override
            public void failed(String errorMessage) {
                failed.set(errorMessage);
            }
        });
        assertTrue(await(() -> failed.get() != null));
    }

    // 4. feedback
    @Test
    public void feedbackReachesTheServer() throws Exception {
        // feedback is sent without initApi, using the user id in place when the request is built.
        ApiManager.mUserId = "user-1";
        SolneVikSdk.feedback("it crashes", "me@example.com", "https://files.example/log.txt");
        assertTrue(await(() -> server.feedback.size() == 1));
        assertEquals("it crashes", server.feedback.get(0).getString("desc"));
        assertEquals("user-1", server.feedback.get(0).getString("userid"));
    }

    // 5. showFeedBackHtml
    @Test
    public void showFeedBackHtmlOpensThePageAndSendsTheAttachment() throws Exception {
        initApi();
        ApiManager.mUserId = "user-1";
        SolneVikSdk.showFeedBackHtml(activity, "https://files.example/shot.png");
        String url = startedUrl();
        // The page address carries the game id, the user id and an appver value, in that order.
        assertTrue(url, url.contains("gameid=" + GAME_ID + "&clientuserid=user-1&appver=2.7.0"));
        // The attachment URL reaches the server separately, as extra data.
        assertTrue(await(() -> server.extraData.size() == 1));
        assertEquals("https://files.example/shot.png", server.extraData.get(0).getString("url"));
    }

    @Test
    public void showFeedBackHtmlRefusesBeforeInitApiAndBeforeSignIn() throws Exception {
        // Two refusals: before initApi even with a user id, and after initApi with no user id;
        // neither starts an activity.
        ApiManager.mUserId = "user-1";
        SolneVikSdk.showFeedBackHtml(activity, "");
        assertNull(startedUrl());
        initApi();
        ApiManager.mUserId = null;
        SolneVikSdk.showFeedBackHtml(activity, "");
        assertNull(startedUrl());
    }

    // 6. showGameRecommend
    @Test
    public void showGameRecommendNeedsInitApi() throws Exception {
        // Before initApi no page opens; afterwards the recommend page opens with the game id.
        SolneVikSdk.showGameRecommend(activity);
        assertNull(startedUrl());
        initApi();
        SolneVikSdk.showGameRecommend(activity);
        assertTrue(startedUrl().endsWith("GameRecom/index?gameid=" + GAME_ID));
    }

    // 7. forum pages
    @Test
    public void showbbsSendsTheHashedUserIdAndShowbbsEmailTheEmail() {
        SolneVikSdk.showbbs(activity, "g1", "user-1");
        // The forum page receives the user id as a fixed hex string, not in clear text.
        assertTrue(startedUrl().endsWith("game_id=g1&userid=d6d7705392bc7af633328bea8c4c6904"));
        SolneVikSdk.showbbsEmail(activity, "g1", "me+1@example.com");
        // The email is URL-encoded, so + and @ become %2B and %40.
        assertEquals("https://bbs.publisher.example/bbs/#/?game_id=g1&email=me%2B1%40example.com", startedUrl());
    }
}
