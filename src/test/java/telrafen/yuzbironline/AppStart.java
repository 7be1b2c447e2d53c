/*
 * Runs the real activity under Robolectric with native graphics, against whatever server the
 * settings point to. It walks through the splash, the name prompt, the room and a table, and saves
 * a PNG of the game view at each stage under target/. An already-known device goes straight to the
 * room. Otherwise the name dialog is answered with a clock-based name.
 */
package telrafen.yuzbironline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * README's start of the app: under Robolectric, against the server stand-in that is already
 * running where res/values/settings.xml points. Saves what the game view draws under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class AppStart {

    @Test
    public void start() throws Exception {
        YuzbironlineActivity a = Robolectric.buildActivity(YuzbironlineActivity.class).setup().get();
        save(a, "splash");
        // Either the device already has an account, or the name dialog appears.
        AppTest.until(() -> a.gm.playerCreated || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        if (ask != null) {
            ((EditText) shadowOf(ask).getView()).setText("oyuncu" + System.currentTimeMillis() % 10000);
            ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        AppTest.until(() -> a.gm.playerCreated && a.gv.inputActive);
        save(a, "room");
        AppTest.tap(a, 100, 100);
        // At least 21, since the starting seat holds 22 and the others hold 21.
        AppTest.until(() -> a.gm.started && a.gm.hand.size() >= 21);
        save(a, "table");
        a.finishGame();
    }

    static void save(YuzbironlineActivity a, String name) throws Exception {
        // Runs pending main-thread work, such as handler messages, before drawing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Bitmap b = Bitmap.createBitmap(a.gv.getWidth(), a.gv.getHeight(), Bitmap.Config.ARGB_8888);
        a.gv.draw(new Canvas(b));
        // Relative to the working directory; FileOutputStream fails if target/ does not exist.
        File f = new File("target/yuzbironline-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + f.getAbsolutePath());
    }
}
