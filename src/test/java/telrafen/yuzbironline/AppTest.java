/*
 * Drives the whole app under Robolectric against an in-process YuzbirManager. Before each test the
 * server is bound to a free loopback port. The helpers build on each other. launch starts an
 * activity with that port stored in preferences. login answers the name dialog and skips the
 * splash. seated also taps into a new table and waits for the deal. Touches use GameView's design
 * coordinates, scaled into view pixels. until polls a condition under GameView.lock while running
 * the main looper, and fails after 15 seconds. After each test, every launched activity is halted
 * and finished.
 */
package telrafen.yuzbironline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import ralreren.ConnectionBase;
import yuzbirserver.YuzbirManager;

/**
 * The app: the activity as the host starts it, against the server stand-in on a free
 * loopback port, touched at GameView's design coordinates as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppTest {

    /**
     * Tests set this server's fields, such as the version, announcement, round count and first
     * move time, before launching.
     */
    final YuzbirManager server = new YuzbirManager();
    int port;
    ActivityController<YuzbironlineActivity> controller;
    AlertDialog answered;
    /**
     * Kept so close() can halt and finish every activity a test started.
     */
    final List<YuzbironlineActivity> launched = new ArrayList<>();

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Before
    public void serve() throws Exception {
        port = freePort();
        ConnectionBase.configServer(port, server);
    }

    /** Apps of one test must not play on in the next one. */
    @After
    public void close() {
        for (YuzbironlineActivity a : launched) {
            a.gv.halt();
            a.finishGame();
        }
    }

    SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("yuzbironline", Context.MODE_PRIVATE).edit();
    }

    /** Starts the app; a new device is one that the server has not seen. */
    YuzbironlineActivity launch(boolean newDevice) {
        // The stored port overrides the resource default. Removing the stored device id lets
        // deviceId() make a new one when ANDROID_ID is empty.
        SharedPreferences.Editor prefs = prefs().putInt("port", port);
        if (newDevice) {
            prefs.remove("deviceId");
        }
        // commit writes synchronously, so the values are in place before onCreate reads them.
        prefs.commit();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds an accelerometer when the shadow has none; the chat test later sends an event to
        // it.
        if (sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(YuzbironlineActivity.class).setup();
        launched.add(controller.get());
        return controller.get();
    }

    /** A new device makes an account and is in the room, past the splash. */
    YuzbironlineActivity login(String name) {
        YuzbironlineActivity a = launch(true);
        answer(name);
        until(() -> a.gm.playerCreated);
        // Moving initTime 3000 ms back lets the splash time pass at once.
        a.gv.initTime -= 3000;
        until(() -> a.gv.inputActive);
        return a;
    }

    /** Logged in and seated at a new table, holding the starter's 22 checkers. */
    YuzbironlineActivity seated(String name) {
        YuzbironlineActivity a = login(name);
        tap(a, 100, 100);
        // 22 is the starting seat's count.
        until(() -> a.gm.started && a.gm.hand.size() == 22);
        return a;
    }

    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!check(done)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs queued main-thread work such as handler messages. The short sleep gives
            // the network threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
    }

    /** The manager's state is read under the lock its network thread writes it under. */
    static boolean check(BooleanSupplier done) {
        // Holding GameView.lock means the condition never sees the manager half-updated by the
        // network thread.
        synchronized (GameView.lock) {
            return done.getAsBoolean();
        }
    }

    /** Types text into the next dialog and presses OK; returns the dialog's message. */
    String answer(String text) {
        // A dialog counts only if it differs from the last one answered and is showing, so a
        // second prompt is not confused with the first.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != answered && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        answered = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(answered).getView()).setText(text);
        answered.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns the answered dialog's message, which tells why the name was asked for again.
        return String.valueOf(shadowOf(answered).getMessage());
    }

    static void touch(YuzbironlineActivity a, int action, float x, float y) {
        // Design coordinates are multiplied by the view's scale: x 100 with scaleX 2 becomes 200
        // pixels.
        a.gv.onTouchEvent(MotionEvent.obtain(0, 0, action, x * a.gv.scaleX, y * a.gv.scaleY, 0));
    }

    static void tap(YuzbironlineActivity a, float x, float y) {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(YuzbironlineActivity a, float x, float y, float toX, float toY) {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_MOVE, toX, toY);
        touch(a, MotionEvent.ACTION_UP, toX, toY);
    }

    static float slotX(int k) {
        // 15 slots per row, 52 apart from 36: slot 17 sits at 36 + 52 × 2 = 140.
        return 36 + 52 * (k % 15);
    }

    /** Where a checker in rack slot k is picked up. */
    static float slotY(int k) {
        // The row is k / 15: slot 17 is picked up at y 370 + 70 = 440.
        return 370 + 70 * (k / 15);
    }

    /** Where a dragged checker lands in slot k: it is drawn above the finger. */
    static float dropY(int k) {
        // 30 below the pickup point, so the drawn checker lands on the slot.
        return 400 + 70 * (k / 15);
    }

    static void dragSlot(YuzbironlineActivity a, int k, float toX, float toY) {
        drag(a, slotX(k), slotY(k), toX, toY);
    }

    static void drawInto(YuzbironlineActivity a, int k) {
        // Waits until it is this player's turn, no checker has been taken yet and the pile is not
        // empty.
        until(() -> a.gm.turn == a.gm.me && !a.gm.checkerTaken && a.gm.checkersOnTable > 0);
        // Drags from the design point 260,80 into slot k.
        drag(a, 260, 80, slotX(k), dropY(k));
        until(() -> a.gm.hand.get(k) != null);
    }

    static Checker checker(int no, int color) {
        // Always the first copy: (10, 3) gives id 1031.
        return new Checker(no * 100 + color * 10 + 1);
    }

    /** Three runs 10-13 in the colors that are not the okey's, in slots 0-3, 5-8 and 10-13. */
    static int[] openingHand(YuzbironlineActivity a) {
        int[] colors = new int[3];
        // The three colors other than the okey's, ascending: with okey color 2 they are {1, 3, 4}.
        for (int c = 1, i = 0; c <= 4; c++) {
            if (c != GameManager.okey.color) {
                colors[i++] = c;
            }
        }
        a.gm.hand.clear();
        for (int i = 0; i < 3; i++) {
            for (int no = 10; no <= 13; no++) {
                // Slot i*5 + no - 10 puts run 0 in 0-3, run 1 in 5-8 and run 2 in 10-13, with an
                // empty slot between runs.
                a.gm.hand.put(i * 5 + no - 10, checker(no, colors[i]));
            }
        }
        // One extra checker in slot 20, so a single checker stays in hand after the runs are laid.
        a.gm.hand.put(20, checker(5, colors[0]));
        return colors;
    }

    @Test
    public void startShowsTheSplashLogsInAndReportsANewVersion() {
        server.serverVersion = "9.5";
        YuzbironlineActivity a = launch(true);
        assertTrue(a.gv.initScr);
        answer("ayse");
        until(() -> a.gm.playerCreated && a.gm.online == 1);
        assertEquals("ayse", a.gm.username);
        until(() -> ShadowToast.showedToast("9.5 " + a.getString(R.string.new_version)));
        until(() -> !a.gv.initScr && a.gv.inputActive);
    }

    @Test
    public void anUnreachableServerIsReportedAndTheEmptyRoomTakesTaps() throws Exception {
        // A new free port that nothing listens on.
        port = freePort();
        YuzbironlineActivity a = launch(true);
        until(() -> ShadowToast.showedToast(a.gm.not_connected));
        a.gv.initTime -= 3000;
        until(() -> a.gv.inputActive);
        tap(a, 100, 130);
        assertEquals(0, a.gm.tableId);
    }

    @Test
    public void firstStartAsksAgainForAnEmptyOrTakenName() {
        login("ali");
        YuzbironlineActivity b = launch(true);
        answer("");
        // The empty answer and a taken name, given in other case, each bring the dialog back with
        // its reason.
        assertEquals("Bir ad yazın.", answer("ALI"));
        assertEquals("ALI adı alınmış.", answer("veli"));
        until(() -> b.gm.playerCreated);
        assertEquals("veli", b.gm.username);
    }

    @Test
    public void roomListsPlayersSeatsThemAndFollowsLoginsAndStatus() {
        server.announcement = "Hoş geldiniz";
        YuzbironlineActivity a = login("veli");
        until(() -> ShadowToast.showedToast("Hoş geldiniz"));
        YuzbironlineActivity b = login("ali");
        until(() -> a.gm.online == 2 && a.gm.playersData.containsKey("ali"));
        // Tapping at 500,100 shows the name list, expected in sorted order.
        tap(a, 500, 100);
        assertArrayEquals(new String[] {"ali", "veli"}, a.gv.nameList);
        // Touching at 780,300 moves the list cursor to 300; the cursor is reset to adHeg
        // afterwards.
        touch(a, MotionEvent.ACTION_DOWN, 780, 300);
        assertEquals(300, a.gv.cursor, 0);
        touch(a, MotionEvent.ACTION_UP, 780, 300);
        a.gv.cursor = a.gv.adHeg;
        tap(b, 100, 100);
        // Once b sits alone, ali's status becomes 1, so a's tap at 100,150 can join that table.
        until(() -> b.gm.started && a.gm.playersData.get("ali").status == 1);
        tap(a, 100, 150);
        until(() -> a.gm.tableId == b.gm.tableId && a.gm.started);
        shadowOf(b).clickMenuItem(YuzbironlineActivity.EXIT);
        until(() -> !a.gm.playersData.containsKey("ali") && a.gm.online == 1);
    }

    @Test
    public void tableDealsStartsAndRestoresAGameInProgress() {
        YuzbironlineActivity a = seated("ali");
        assertEquals(1, a.gm.me);
        assertEquals(a.gm.me, a.gm.turn);
        // The okey is the indicator's next number, wrapping through % 13 + 1: indicator 5 gives 6,
        // and 13 gives 1.
        assertEquals(GameManager.indicator.no % 13 + 1, GameManager.okey.no);
        assertEquals(GameManager.indicator.color, GameManager.okey.color);
        assertEquals("Bilgisayar", a.gm.names[2]);
        YuzbironlineActivity b = login("veli");
        tap(b, 100, 150);
        until(() -> b.gm.started && b.gm.hand.size() == 21 && b.gm.checkersOnTable == 21);
        until(() -> "veli".equals(a.gm.names[2]) && ShadowToast.showedToast("veli " + a.gm.player_entered));
        b.finishGame();
        // launch(false) keeps the stored device id, so the server seats this launch back in b's
        // place.
        YuzbironlineActivity c = launch(false);
        until(() -> c.gm.tableId == a.gm.tableId && c.gm.started && c.gm.hand.size() == 21);
        assertEquals(2, c.gm.me);
    }

    @Test
    public void aTurnDrawsTakesPutsBackThrowsAndMovesCheckers() {
        YuzbironlineActivity a = seated("ali");
        // A drop at 750,300 throws the checker; the test then waits for play to come back to this
        // seat.
        dragSlot(a, 0, 750, 300);
        until(() -> a.gm.turn == a.gm.me && a.gm.throwns.get(3).size() == 1 && a.gm.hand.size() == 21);
        until(() -> shadowOf(a.gm.turnSound.pool).wasResourcePlayed(R.raw.turn));
        assertEquals(15, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Throwing again without drawing is refused with the take_checker message.
        dragSlot(a, 1, 750, 300);
        until(() -> ShadowToast.showedToast(a.gm.take_checker));
        Checker left = a.gm.throwns.get(3).get(0);
        // Takes the checker left at 30,270 into slot 25, then drags it back there to put it back.
        drag(a, 30, 270, slotX(25), dropY(25));
        until(() -> left.equals(a.gm.hand.get(25)) && a.gm.throwns.get(3).isEmpty());
        dragSlot(a, 25, 30, 300);
        until(() -> a.gm.hand.get(25) == null && a.gm.throwns.get(3).size() == 1);
        drawInto(a, 26);
        Checker moved = a.gm.hand.get(2), slid = a.gm.hand.get(3), last = a.gm.hand.get(21);
        dragSlot(a, 2, slotX(27), dropY(27));
        assertSame(moved, a.gm.hand.get(27));
        // Dropping onto occupied slot 3 shifts the following checkers one slot right: the one in 3
        // moves to 4 and the one in 21 to 22.
        dragSlot(a, 1, slotX(3), dropY(3));
        assertSame(slid, a.gm.hand.get(4));
        assertSame(last, a.gm.hand.get(22));
        Checker thrown = a.gm.hand.get(26);
        // A checker with no 0 counts as 5. The step goes downward above 10, so the run stays
        // within 1-13: 12 gives 11, 10 and 9.
        int no = thrown.no == 0 ? 5 : thrown.no, step = no > 10 ? -1 : 1;
        // Puts a set on the board that the thrown checker could extend, so throwing it draws the
        // penalty message.
        a.gm.board.add(new Checker[] {checker(no + step, thrown.color), checker(no + 2 * step, thrown.color),
                checker(no + 3 * step, thrown.color)});
        if (thrown.no == 0) {
            // With no 0, a set of the okey's number in colors 1-3 is added as well.
            a.gm.board.add(new Checker[] {checker(GameManager.okey.no, 1), checker(GameManager.okey.no, 2), checker(GameManager.okey.no, 3)});
        }
        dragSlot(a, 26, 750, 300);
        until(() -> ShadowToast.showedToast("ali oyuncusu iþler taþ attý, 51 puan ceza yedi."));
        until(() -> a.gm.throwns.get(0).contains(thrown));
    }

    @Test
    public void openingNeedsRunsReachingTheLimitOrPairs() {
        YuzbironlineActivity a = seated("ali");
        // Opening with the dealt hand is refused with a message.
        tap(a, 450, 100);
        until(() -> ShadowToast.showedToast("Elinizi kontrol edin. Perlerin arasýnda boþluk býrakýn."));
        openingHand(a);
        tap(a, 400, 200);
        // Three runs of 10+11+12+13 = 46 give 3 × 46 = 138.
        assertEquals(138, a.gm.total);
        tap(a, 450, 100);
        until(() -> a.gm.opened && a.gm.board.size() == 3 && a.gm.hand.size() == 1);
        assertFalse(a.gm.goingTwin);
    }

    @Test
    public void layingOffAddsByButtonOrDragAndReplacesTheOkey() {
        YuzbironlineActivity a = seated("ali");
        int[] colors = openingHand(a);
        Checker okey = GameManager.okey, eleven = a.gm.hand.get(1), nine = checker(9, colors[1]), nine2 = checker(9, colors[2]);
        // The okey takes the 11's place in run 0; the real 11 waits in slot 22.
        a.gm.hand.put(1, okey);
        a.gm.hand.put(22, eleven);
        a.gm.hand.put(24, nine);
        a.gm.hand.put(26, nine2);
        tap(a, 400, 200);
        tap(a, 450, 100);
        until(() -> a.gm.opened && a.gm.board.size() == 3);
        // Slot 24 is selected by a tap, and the 560,100 button lays it onto run 1 as its first
        // checker.
        tap(a, slotX(24), dropY(24));
        tap(a, 560, 100);
        until(() -> nine.equals(a.gm.board.get(1)[0]) && !a.gm.hand.containsValue(nine));
        // Dropping at 485,180 lays the checker onto run 2.
        dragSlot(a, 26, 485, 180);
        until(() -> nine2.equals(a.gm.board.get(2)[0]) && !a.gm.hand.containsValue(nine2));
        // Laying the real 11 on run 0 returns the okey to the hand, in slot 22.
        tap(a, slotX(22), dropY(22));
        tap(a, 560, 100);
        until(() -> okey.equals(a.gm.hand.get(22)) && eleven.equals(a.gm.board.get(0)[1]));
    }

    @Test
    public void finishingHandsShowsScoresThenResultsAndAnEmptyPileDealsAgain() {
        server.totalRound = 2;
        YuzbironlineActivity a = seated("ali");
        // Only slot 0 is kept; dropping it at 260,110 finishes the hand.
        a.gm.hand.keySet().retainAll(List.of(0));
        dragSlot(a, 0, 260, 110);
        until(() -> a.gm.handFinished && a.gm.round == 2 && !a.gv.inputActive);
        assertEquals(-101, a.gm.handScores[0]);
        assertEquals(-101, a.gm.scores[0]);
        // Moving handFinishTime 7000 ms back ends the score display without waiting.
        a.gm.handFinishTime -= 7000;
        until(() -> !a.gm.handFinished && a.gv.inputActive);
        drawInto(a, 25);
        a.gm.hand.keySet().retainAll(List.of(25));
        dragSlot(a, 25, 260, 110);
        until(() -> a.gm.gameFinished && a.gm.round == 1);
        // Two hands at -101 each give -202.
        assertEquals(-202, a.gm.prevScores[0]);
        a.gm.handFinishTime -= 7000;
        a.gm.gameFinishTime -= 13000;
        until(() -> !a.gm.gameFinished && a.gv.inputActive);
        // Draws and throws until the pile runs out, after which a new deal must follow.
        while (!ShadowToast.showedToast(a.gm.checkers_run_out)) {
            drawInto(a, 25);
            dragSlot(a, 25, 750, 300);
            until(() -> a.gm.hand.get(25) == null);
            until(() -> a.gm.turn == a.gm.me || ShadowToast.showedToast(a.gm.checkers_run_out));
        }
        until(() -> a.gm.round == 2 && a.gm.hand.size() >= 21);
    }

    @Test
    public void chatTogglesTalksSendsReceivesAndIsToldWhenOff() {
        YuzbironlineActivity a = seated("ali");
        assertEquals(View.VISIBLE, a.chat.getVisibility());
        tap(a, 100, 100);
        assertEquals(View.VISIBLE, a.history.getVisibility());
        tap(a, 200, 100);
        assertTrue(a.chat.hasFocus());
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer event with all-zero values.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[3]).build());
        a.chat.setText("selam");
        a.chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> a.history.getText().toString().contains("ali: selam"));
        assertEquals("", a.chat.getText().toString());
        // Turns chat off; sending then brings the open_chat message.
        shadowOf(a).clickMenuItem(YuzbironlineActivity.CHAT);
        a.chat.setText("selam");
        a.chat.onEditorAction(EditorInfo.IME_ACTION_SEND);
        until(() -> ShadowToast.showedToast(a.getString(R.string.open_chat)));
    }

    @Test
    public void silencingAPlayerAsksForAComplaintAndSilencesBothSides() {
        YuzbironlineActivity a = seated("ali");
        YuzbironlineActivity b = login("veli");
        tap(b, 100, 150);
        until(() -> b.gm.started && "veli".equals(a.gm.names[2]));
        // Tapping at 770,60 asks for a complaint text, which answer supplies.
        tap(a, 770, 60);
        answer("hakaret");
        // Both sides must silence each other, each at the other's seat index.
        until(() -> a.gm.silenceList[2] == 1 && b.gm.silenceList[1] == 1);
    }

    @Test
    public void leavingPromptsByLoginCountThenNewGameAndQuit() {
        // A stored 2 becomes 3 in onCreate; leaving a table at that count opens the share chooser.
        prefs().putInt("loginTime", 2).commit();
        YuzbironlineActivity a = seated("ali");
        a.onBackPressed();
        until(() -> a.gm.tableId == 0 && a.chat.getVisibility() == View.GONE);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(a).clickMenuItem(YuzbironlineActivity.NEW_GAME);
        until(() -> a.gm.tableId != 0 && GameManager.indicator != null && a.gm.hand.size() >= 21);
        // With the count at 19, leaving shows the support dialog; its OK opens the store with
        // ACTION_VIEW.
        a.gm.loginTime = 19;
        a.onBackPressed();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        until(() -> a.gm.tableId == 0);
        // Back in the room, Back ends the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void changingToATakenNameAsksAgainAndAChangedNameCloses() {
        login("veli");
        YuzbironlineActivity a = login("ali");
        shadowOf(a).clickMenuItem(YuzbironlineActivity.CHANGE_NAME);
        answer("Veli");
        // answer returns the message of the dialog it answered, so the taken-name reason comes
        // back with the second answer.
        assertEquals(a.getString(R.string.name_taken), answer("Ayşe"));
        until(a::isFinishing);
    }

    @Test
    public void creditsShowAndAPurchaseRemovesTheAd() {
        YuzbironlineActivity a = login("ali");
        until(() -> a.gm.credit == 10);
        assertEquals(View.VISIBLE, a.rekmobView.getVisibility());
        // The server adds 100 to the 10 a new account has.
        server.purchase("ali", 100);
        until(() -> a.gm.credit == 110 && a.rekmobView.getVisibility() == View.GONE);
        until(() -> ShadowToast.showedToast(a.getString(R.string.purchase_completed))
                && ShadowToast.showedToast("Tebrikler, yeni kredi miktarınız 110"));
    }

    @Test
    public void pauseResumeTimeOutLeavingDuringATurnAndALostConnection() {
        server.firstMoveTime = 0;
        YuzbironlineActivity a = seated("ali");
        controller.pause();
        assertFalse(a.gm.windowActive || a.gv.registered);
        controller.resume();
        assertTrue(a.gm.windowActive && a.gv.registered);
        // Moving pingTime 100000 ms back; the test then waits until one of ali's checkers lies in
        // pile 0 and the hand holds 21.
        a.gm.pingTime -= 100000;
        until(() -> a.gm.hand.size() == 21 && a.gm.turn == a.gm.me && a.gm.throwns.get(0).size() == 1);
        drawInto(a, 25);
        controller.pause();
        // A throw while paused is followed by the activity finishing.
        dragSlot(a, 25, 750, 300);
        until(a::isFinishing);
        YuzbironlineActivity b = login("veli");
        // Closing the session under the client's connection makes the app report connection_lost
        // and finish.
        b.gm.getServerConnection().session.close();
        until(() -> b.isFinishing() && ShadowToast.showedToast(b.gm.connection_lost));
    }
}
