package telrafen.yuzbironline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ralreren.ConnectionBase;
import yuzbirserver.YuzbirManager;

/** The app's jobs: the activity as the host starts it, against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppTest {

    YuzbirManager server = new YuzbirManager();
    int port;
    ActivityController<YuzbironlineActivity> controller;
    YuzbironlineActivity act;
    GameManager gm;
    GameView gv;

    @Before
    public void serve() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ConnectionBase.configServer(port, server);
    }

    void launch() {
        Context c = org.robolectric.RuntimeEnvironment.getApplication();
        c.getSharedPreferences("yuzbironline", Context.MODE_PRIVATE).edit().putInt("port", port).commit();
        controller = Robolectric.buildActivity(YuzbironlineActivity.class).setup();
        act = controller.get();
        gm = act.gm;
        gv = act.gv;
    }

    /** Starts the app and makes an account with this name. */
    void login(String name) {
        launch();
        answer(name);
        until(() -> gm.playerCreated);
    }

    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    void answer(String text) {
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        gv.onTouchEvent(MotionEvent.obtain(0, 0, action, x * gv.scaleX, y * gv.scaleY, 0));
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void startShowsSplashConnectsAndLogsIn() {
        server.serverVersion = "9.5";
        launch();
        assertTrue(gv.initScr);
        answer("ayse");
        until(() -> gm.playerCreated && gm.online == 1);
        assertEquals("ayse", gm.username);
        until(() -> ShadowToast.showedToast("9.5 " + act.getString(R.string.new_version)));
        until(() -> !gv.initScr && gv.inputActive);
    }
}
