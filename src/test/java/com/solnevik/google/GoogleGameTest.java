/*
 * Tests GoogleGameManager, GoogleGameActivity and SelectSnapshotActivity against Play Games state
 * that the tests set directly: sign-in, the player at the prompt, player-fetch errors and snapshot
 * timestamps. Each test gets a fresh manager with recording save and load callbacks, then drives a
 * login, save, load, snapshot pick, conflict or leaderboard call. It checks the JSON messages the
 * game receives, through a helper that waits for the nth message of a method. Activities the
 * manager requests are launched by hand with startNext, and results it asks for are read with
 * forResult and fed back through onActivityResult.
 */
package com.solnevik.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayerEntity;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.solnevik.SdkTestCase;
import com.solnevik.api.ApiManager;
import com.solnevik.callbcak.NetCallBack;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleGameTest extends SdkTestCase {

    /** Records "ok RESULT" / "fail MESSAGE". */
    static class Rec implements NetCallBack {
        /**
         * Each callback result in call order, prefixed ok or fail, so a test can compare the whole
         * list in one assertion.
         */
        final List<String> got = new ArrayList<>();
        public void success(String r) { got.add("ok " + r); }
        public void failed(String e) { got.add("fail " + e); }
    }

    private GoogleGameManager m;
    /**
     * Both recorders are registered on every fresh manager in freshManager, so they hold only this
     * test's callbacks.
     */
    private final Rec saves = new Rec(), loads = new Rec();

    @Before
    public void freshManager() {
        // The manager is a singleton held in static fields. Clearing instance and mSnapshotsClient
        // makes getInstance build a new one, so no client or callbacks carry over from an earlier
        // test.
        ReflectionHelpers.setStaticField(GoogleGameManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GoogleGameManager.class, "mSnapshotsClient", null);
        m = GoogleGameManager.getInstance();
        m.setSaveCallBack(saves);
        m.setLoadCallBack(loads);
    }

    private static void signIn() {
        PlayGames.signIn(new PlayerEntity("p-7", "Ann", null));
    }

    private Activity startNext() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(GoogleGameActivity.class, next).setup().get();
    }

    private static JSONObject msg(String method, int nth) throws Exception {
        // Waits until at least nth messages for the method have reached the game, failing with the
        // method and index if they never come, then parses the nth one, counted from 1.
        assertTrue(method + " #" + nth, await(() -> messages(method).size() >= nth));
        return new JSONObject(messages(method).get(nth - 1));
    }

    private IntentForResult forResult(Activity a) throws Exception {
        IntentForResult[] r = new IntentForResult[1];
        // getNextStartedActivityForResult removes what it returns. The array therefore keeps the
        // first non-null result, and the short-circuit stops polling once one has been found.
        assertTrue(await(() -> r[0] != null || (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null));
        return r[0];
    }

    /** Stored "base" at t=1000, then a stale commit of "other" at tOther: a conflict. */
    private static void conflict(String name, long tOther) {
        SnapshotsClient c = PlayGames.getSnapshotsClient(null);
        // Both handles are opened on the same name before either commits, at time 1000. b commits
        // base first, so a's later commit of other, stamped tOther, lands on a stale handle and
        // leaves the name in conflict.
        PlayGames.fixedTime = 1000;
        Snapshot a = c.open(name, true).getResult().getData();
        Snapshot b = c.open(name, true).getResult().getData();
        b.getSnapshotContents().writeBytes("base".getBytes());
        c.commitAndClose(b, new SnapshotMetadataChange.Builder().build());
        PlayGames.fixedTime = tOther;
        a.getSnapshotContents().writeBytes("other".getBytes());
        c.commitAndClose(a, new SnapshotMetadataChange.Builder().build());
    }

    private static String stored(String name) throws Exception {
        // Opens without creating (false) and reads the whole contents back as text.
        return new String(PlayGames.getSnapshotsClient(null).open(name, false).getResult()
                .getData().getSnapshotContents().readFully());
    }

    // ---- login (10)

    @Test
    public void loginSendsPlayerOrMinusOneWhenSignedOut() throws Exception {
        GoogleGameActivity.loginGame(activity, m);
        startNext();
        // While signed out, Login reports Code -1 and ApiManager.mUserId stays null. After signIn
        // it reports 200 with the player's id and name and stores the id in mUserId.
        assertEquals(-1, msg("Login", 1).getInt("Code"));
        assertNull(ApiManager.mUserId);
        signIn();
        GoogleGameActivity.loginGame(activity, m);
        startNext();
        JSONObject ok = msg("Login", 2);
        assertEquals(200, ok.getInt("Code"));
        assertEquals("p-7", ok.getJSONObject("Data").getString("id"));
        assertEquals("Ann", ok.getJSONObject("Data").getString("name"));
        assertEquals("p-7", ApiManager.mUserId);
    }

    @Test
    public void loginWaitsForThePromptAndReportsAFailedPlayerFetch() throws Exception {
        // Login through the prompt yields playerAtPrompt, so p-8 is reported with no earlier
        // signIn. Once playersError is set the player fetch fails and Login reports -1.
        PlayGames.playerAtPrompt = new PlayerEntity("p-8", "Bo", null);
        m.loginGame(activity);
        assertEquals("p-8", msg("Login", 1).getJSONObject("Data").getString("id"));
        PlayGames.playersError = new IllegalStateException("no network");
        m.loginGame(activity);
        assertEquals(-1, msg("Login", 2).getInt("Code"));
    }

    // ---- saved games (11-13 and rules)

    @Test
    public void saveGameReportsSuccess() throws Exception {
        signIn();
        GoogleGameActivity.saveGame(activity, m, "slot-s", "{\"lv\":2}");
        startNext();
        assertEquals(200, msg("saveGame", 1).getInt("Code"));
        assertEquals(1, saves.got.size());
        assertTrue(saves.got.get(0).startsWith("ok "));
    }

    @Test
    public void loadGameReturnsWhatWasSaved() throws Exception {
        signIn();
        // Saving straight on the manager, without the host activity, is enough to have data to
        // load.
        m.saveGame(activity, "slot-l", "hello");
        msg("saveGame", 1);
        GoogleGameActivity.loadGame(activity, m, "slot-l");
        startNext();
        JSONObject r = msg("loadGame", 1);
        assertEquals(200, r.getInt("Code"));
        assertEquals("hello", r.getString("Data"));
        // The load callback receives the raw saved string, and the game message carries the same
        // string in Data.
        assertEquals(Arrays.asList("ok hello"), loads.got);
    }

    @Test
    public void showSnapshotsPicksToLoadOrSavesLastDataAsNew() throws Exception {
        signIn();
        m.saveGame(activity, "a", "A");
        msg("saveGame", 1);
        m.saveGame(activity, "b", "B");
        msg("saveGame", 2);
        // showSnapshots opens the picker for a result with request code 9002. A result holding a
        // snapshot's metadata loads that snapshot. A result with EXTRA_SNAPSHOT_NEW saves the data
        // of the last save, B, under a new name starting with snapshotTemp-.
        m.showSnapshots("Saves", true, true);
        IntentForResult picker = forResult(activity);
        assertEquals(9002, picker.requestCode);
        // Index 0 of the picker's list is expected to be snapshot a, the first one saved.
        SnapshotMetadata a = picker.intent.<SnapshotMetadata>getParcelableArrayListExtra(
                SnapshotsClient.EXTRA_SNAPSHOTS).get(0);
        m.onActivityResult(9002, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, a));
        assertEquals("A", msg("loadGame", 1).getString("Data"));
        m.onActivityResult(9002, Activity.RESULT_OK,
                new Intent().putExtra(SnapshotsClient.EXTRA_SNAPSHOT_NEW, true));
        assertEquals(200, msg("saveGame", 3).getInt("Code"));
        String made = null;
        // Lists the stored snapshots, up to 9, to find the one that the new-save result created.
        for (SnapshotMetadata s : PlayGames.getSnapshotsClient(null).getSelectSnapshotIntent("", false, false, 9)
                .getResult().<SnapshotMetadata>getParcelableArrayListExtra(SnapshotsClient.EXTRA_SNAPSHOTS)) {
            if (s.getUniqueName().startsWith("snapshotTemp-")) made = s.getUniqueName();
        }
        assertNotNull(made);
        assertEquals("B", stored(made));
    }

    @Test
    public void quickSavesToOneNameWaitForEachOther() throws Exception {
        signIn();
        m.saveGame(activity, "slot-q", "first");
        // The second save starts before the first has reported. Both must succeed with the same
        // fixed success text and the stored value must be second, so saves to one name run one
        // after the other.
        m.saveGame(activity, "slot-q", "second");
        assertEquals(200, msg("saveGame", 2).getInt("Code"));
        // settle lets pending work finish, so an unexpected extra callback would show up in the
        // list.
        settle();
        assertEquals(Arrays.asList("ok 存档成功", "ok 存档成功"), saves.got);
        assertEquals("second", stored("slot-q"));
    }

    @Test
    public void signedOutSaveAndLoadGiveMinusTwo() throws Exception {
        m.saveGame(activity, "slot-o", "x");
        m.loadGame(activity, "slot-o");
        // Signed out, save and load both report Code -2 and call their fail callbacks.
        assertEquals(-2, msg("saveGame", 1).getInt("Code"));
        assertEquals(-2, msg("loadGame", 1).getInt("Code"));
        assertTrue(saves.got.get(0).startsWith("fail "));
        assertTrue(loads.got.get(0).startsWith("fail "));
    }

    @Test
    public void pickingAMissingSnapshotGivesMinusOne() throws Exception {
        signIn();
        // loginGame is called first so the picker can be shown from activity. ghost is a name that
        // was never saved, so picking it reports -1.
        m.loginGame(activity);
        m.showSnapshots("Saves", false, false);
        forResult(activity);
        m.onActivityResult(9002, Activity.RESULT_OK, new Intent()
                .putExtra(SnapshotsClient.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("ghost", "", 1)));
        assertEquals(-1, msg("loadGame", 1).getInt("Code"));
        assertTrue(loads.got.get(0).startsWith("fail "));
    }

    @Test
    public void conflictKeepsNewerAndTieKeepsBase() throws Exception {
        signIn();
        conflict("newer", 2000);
        conflict("tie", 1000);
        // For newer, the later commit wins: other at 2000 over base at 1000. For tie, both commits
        // are at 1000 and base is kept. stored shows that each resolution is also written back.
        m.loadGame(activity, "newer");
        assertEquals("other", msg("loadGame", 1).getString("Data"));
        m.loadGame(activity, "tie");
        assertEquals("base", msg("loadGame", 2).getString("Data"));
        assertEquals("other", stored("newer"));
        assertEquals("base", stored("tie"));
    }

    @Test
    public void resolvingStopsAfterItsRounds() throws Exception {
        signIn();
        conflict("slot-r", 2000);
        Snapshot[] got = new Snapshot[1];
        // Calls the conflict handler directly with request code 9005 and 4 as its count. The
        // listener gets the newer contents, other, yet the name still opens as a conflict
        // afterwards.
        m.processOpenDataOrConflict(9005, PlayGames.getSnapshotsClient(null).open("slot-r", false).getResult(), 4,
                new GoogleGameManager.OnSnapshotCompleteListener() {
                    public void onSnapshotComplete(Snapshot s) { got[0] = s; }
                    public void onSnapshotError(String e) { }
                });
        assertTrue(await(() -> got[0] != null));
        assertEquals("other", new String(got[0].getSnapshotContents().readFully()));
        assertTrue(PlayGames.getSnapshotsClient(null).open("slot-r", false).getResult().isConflict());
    }

    @Test
    public void selectSnapshotActivityReturnsPickOrCancels() throws Exception {
        ArrayList<SnapshotMetadata> list = new ArrayList<>(Arrays.asList(
                new SnapshotMetadata("s1", "", 1), new SnapshotMetadata("s2", "", 2)));
        Intent in = new Intent(activity, SelectSnapshotActivity.class)
                .putParcelableArrayListExtra("snapshotmetaList", list)
                .putExtra("conflictId", "c-1").putExtra("retrycount", 3);
        // The activity receives the list under snapshotmetaList together with conflictId and
        // retrycount. Clicking position 1 finishes it with RESULT_OK, returns s2 and echoes both
        // extras back.
        Activity pick = Robolectric.buildActivity(SelectSnapshotActivity.class, in).setup().get();
        ListView lv = (ListView) shadowOf(pick).getContentView();
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent out = shadowOf(pick).getResultIntent();
        assertEquals("s2", out.<SnapshotMetadata>getParcelableExtra("snapshotmeta").getUniqueName());
        assertEquals("c-1", out.getStringExtra("conflictId"));
        assertEquals(3, out.getIntExtra("retrycount", -1));

        // A second instance built from the same intent and closed with back finishes with
        // RESULT_CANCELED and makes no pick.
        Activity back = Robolectric.buildActivity(SelectSnapshotActivity.class, in).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    // ---- host activity (14)

    @Test
    public void finishActivityFinishesTheHost() {
        // finishActivity asks for the host activity, and once launched that activity finishes
        // itself.
        GoogleGameActivity.finishActivity(activity, m);
        assertTrue(startNext().isFinishing());
    }

    // ---- leaderboards (15 and rules)

    @Test
    public void leaderboardScoreLoadsAndScreensStart() throws Exception {
        signIn();
        m.loginGame(activity);
        // A score of 500 submitted for lb loads back as RawScore 500 and Rank 1, and the callback
        // receives exactly the JSON text that was sent to the game.
        m.submitLeaderBoardScore("lb", 500);
        Rec cb = new Rec();
        m.loadLeaderBoard("lb", 2, cb);
        JSONObject s = msg("PlayerLeaderboardScore", 1);
        assertEquals(500, s.getLong("RawScore"));
        assertEquals(1, s.getLong("Rank"));
        assertEquals(Arrays.asList("ok " + s), cb.got);
        // The no-argument form asks for the all-leaderboards screen. The two-argument form asks
        // for one board, passing its id and time span as extras.
        m.showLeaderBoard();
        assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS, forResult(activity).intent.getAction());
        m.showLeaderBoard("lb", 1);
        Intent one = forResult(activity).intent;
        assertEquals("lb", one.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
        assertEquals(1, one.getIntExtra(LeaderboardsClient.EXTRA_TIME_SPAN, -1));
    }

    @Test
    public void leaderboardTypeOutsideRangeReadsAsAllTime() throws Exception {
        m.loginGame(activity);
        // Not signed in here, yet login still lets the screen start. The out-of-range time span 7
        // is sent as 2, which the test name calls all-time.
        m.showLeaderBoard("lb", 7);
        assertEquals(2, forResult(activity).intent.getIntExtra(LeaderboardsClient.EXTRA_TIME_SPAN, -1));
    }

    @Test
    public void leaderboardCallsBeforeAnActivityDoNothing() throws Exception {
        signIn();
        Rec cb = new Rec();
        // Without loginGame, none of these calls does anything. The load callback gets fail null,
        // no score message is sent, nothing is stored for lb and no screen is started.
        m.submitLeaderBoardScore("lb", 500);
        m.showLeaderBoard();
        m.showLeaderBoard("lb", 1);
        m.loadLeaderBoard("lb", 2, cb);
        settle();
        assertEquals(Arrays.asList("fail null"), cb.got);
        assertTrue(messages("PlayerLeaderboardScore").isEmpty());
        // A null loaded score shows that the submit stored nothing.
        assertNull(PlayGames.getLeaderboardsClient(null).loadCurrentPlayerLeaderboardScore("lb", 2, 0)
                .getResult().get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
