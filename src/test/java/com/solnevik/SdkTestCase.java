package com.solnevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.code.youloft.Constants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.PlayGames;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solnevik.api.ApiManager;
import com.unity3d.player.UnityPlayer;

import gameapi.GameApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Each test starts with a fresh activity as the SDK's context, empty stand-ins and a game API stub server. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    protected static final String GAME_ID = "10001";
    protected static final String SECRET = "test-secret";

    protected Activity activity;
    protected GameApiServer server;

    @Before
    public void setUpSdk() throws Exception {
        UnityPlayer.messages.clear();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.events.clear();
        appsFlyer.conversionData = Collections.<String, Object>singletonMap("media_source", "test_network");
        AppEventsLogger.events.clear();
        FirebaseAnalytics.getInstance(null).events.clear();
        PlayGames.reset();
        Constants.adrevenue = 0;
        ApiManager.mUserId = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiManager.setContext(activity);
        startServer(new HashMap<String, String>());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Replaces the stub server by one with this config map, and points ApiManager at it. */
    protected void startServer(Map<String, String> config) throws Exception {
        if (server != null) server.stop();
        server = new GameApiServer(GAME_ID, SECRET, config);
        ApiManager.BASE_URL = server.start();
        ApiManager.init(activity, GAME_ID, SECRET, false);
    }

    /** Runs the main thread's queue until done holds, for 10 seconds at most; answers done. */
    protected static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /** Runs the main thread's queue a little, for outcomes that must not come. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The messages the game got through this method, in order. */
    protected static List<String> messages(String method) {
        List<String> found = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) if (m[1].equals(method)) found.add(m[2]);
        return found;
    }

    /** The AppsFlyer events of this name, in order. */
    protected static List<AppsFlyerLib.Event> afEvents(String name) {
        List<AppsFlyerLib.Event> found = new ArrayList<>();
        for (AppsFlyerLib.Event e : AppsFlyerLib.getInstance().events) if (e.name.equals(name)) found.add(e);
        return found;
    }
}
