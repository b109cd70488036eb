/*
 * Drives the SDK end to end the way a Unity game would. It starts the game API server with an ad
 * revenue threshold and a certificate fingerprint, then installs a matching app signature,
 * AppsFlyer conversion data and a signed-in Play Games player. After initialising the SDK it fires
 * level, custom, ad and purchase events, and runs login, save and load through GoogleGameActivity,
 * waiting with await on each asynchronous step. It ends by printing what the game, AppsFlyer,
 * Facebook, Firebase and the server recorded, and asserts nothing.
 */
package com.solnevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.code.youloft.Constants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayerEntity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.SdkTestCase;
import com.solnevik.core.SolneVikSdk;
import com.solnevik.google.GoogleGameActivity;
import com.solnevik.google.GoogleGameManager;
import com.solnevik.statistics.StatisticsManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The game's part, as a Unity game would play it, against the stand-ins of stubs/ and the game
 * API stub server on 127.0.0.1. Run it with: mvn test -Dtest=GameExample
 */
public class GameExample extends SdkTestCase {
    /** SHA1 of the example's signing certificate, the bytes of "example-signing-cert". */
    private static final String CERT_SHA1 = "3C:22:94:66:D0:DE:53:42:D8:13:E3:81:67:E1:2D:A3:D5:D5:BB:2F";

    @Test
    public void playTheGame() throws Exception {
        Map<String, String> config = new HashMap<>();
        // adrevenuekey becomes the ad revenue threshold that the closing print reads back from
        // Constants.adrevenue. _youloftsign is the fingerprint that the signature installed below
        // has to match for the app to count as signed.
        config.put("adrevenuekey", "0.05");
        config.put("_youloftsign", CERT_SHA1);
        startServer(config);

        // What the device and the outside services would give: the app's certificate, an
        // attribution and a signed-in Play Games player.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("example-signing-cert".getBytes("UTF-8"))};
        // media_source is what the SDK takes as the attribution channel, so later events carry
        // example_network as their channel.
        AppsFlyerLib.getInstance().conversionData = Collections.<String, Object>singletonMap("media_source", "example_network");
        PlayGames.signIn(new PlayerEntity("player-1", "Example Player", null));

        SolneVikSdk.setDebug(true);
        SolneVikSdk.initApi(GAME_ID, SECRET, activity);
        SolneVikSdk.initUnityAdSdk(activity, "", "fb-app-id", "af-dev-key", "", "", "", "");
        // Server parameters and conversion data both arrive asynchronously, so waiting for both
        // here means the events below are sent with them already in place.
        await(() -> server.parameters.size() > 0 && !StatisticsManager.conversionData.isEmpty());

        StatisticsManager.startLevel("level-1");
        StatisticsManager.bonus(100, 1);
        StatisticsManager.finishLevel("level-1");
        StatisticsManager.customEvent("open_shop", "{\"from\":\"menu\"}");
        Bundle ad = new Bundle();
        ad.putDouble("value", 0.02);
        // 0.02 stays under the 0.05 threshold set above, so this impression only adds to the
        // running ad revenue total.
        StatisticsManager.fireBaseCustomEvent("ad_impression", ad);

        // Marking token-1 paid lets the validation below see a paid order; the price 4990000 is in
        // micros, which is 4.99 USD.
        server.markPaid("token-1");
        StatisticsManager.validateAndTrackInAppPurchase("", "",
                "{\"orderId\":\"GPA.0001\",\"productId\":\"gems_100\",\"purchaseToken\":\"token-1\"}",
                4990000, "USD", "inapp", "");
        await(() -> !messages("Validate").isEmpty());

        GoogleGameManager manager = GoogleGameManager.getInstance();
        // Each GoogleGameActivity call only asks for its host activity. Robolectric records
        // started intents without running them, so startNext launches the activity, and the result
        // is awaited as a Unity message before the next step.
        GoogleGameActivity.loginGame(activity, manager);
        startNext(activity);
        await(() -> !messages("Login").isEmpty());
        // Saves to slot-1 and then loads the same slot, so the load returns the data just saved.
        GoogleGameActivity.saveGame(activity, manager, "slot-1", "{\"level\":2,\"gems\":100}");
        startNext(activity);
        await(() -> !messages("saveGame").isEmpty());
        GoogleGameActivity.loadGame(activity, manager, "slot-1");
        startNext(activity);
        await(() -> !messages("loadGame").isEmpty());

        System.out.println("== initApi took the ad revenue threshold " + Constants.adrevenue + " and kept the signed app");
        System.out.println("== The game got (UnityPlayer.UnitySendMessage):");
        for (String[] m : UnityPlayer.messages) System.out.println("  " + m[0] + "." + m[1] + " " + m[2]);
        System.out.println("== AppsFlyer recorded:");
        for (AppsFlyerLib.Event e : AppsFlyerLib.getInstance().events) System.out.println("  " + e.name + " " + e.values);
        System.out.println("== Facebook recorded:");
        for (AppEventsLogger.Event e : AppEventsLogger.events) System.out.println("  " + e.name + (e.valueToSum != null ? " " + e.valueToSum : "") + " " + e.params);
        System.out.println("== Firebase recorded:");
        for (FirebaseAnalytics.Logged e : FirebaseAnalytics.getInstance(activity).events) System.out.println("  " + e.name + " " + e.params);
        System.out.println("== The game API server received:");
        System.out.println("  parameters " + server.parameters);
        System.out.println("  reports " + server.reports);
    }

    /** Starts the activity that the SDK asked for, as Android would. */
    private static void startNext(Activity activity) {
        // Takes the next started intent off the shadow activity's queue, and setup runs the
        // activity through create, start and resume so that its work begins.
        Intent next = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(GoogleGameActivity.class, next).setup();
    }
}
