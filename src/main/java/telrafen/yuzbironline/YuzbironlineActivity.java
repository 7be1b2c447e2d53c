/*
 * Sets up the game screen and its network client. onCreate wires up the views and reads saved
 * settings into the GameManager. It then adds the GameView and connects to the server on a
 * background thread. Other threads reach the UI through the main-looper handler, whose messages
 * show toasts, append chat history and toggle the chat and ad views. The preferences file
 * "yuzbironline" keeps the chat and sound switches, the login count, a fallback device id, and the
 * host and port. Back and Exit either return to the room or tell the server, close the connection
 * and finish.
 */
package telrafen.yuzbironline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.function.Consumer;

import ralreren.ConnectionBase;
import rekmob.RekmobView;

/**
 * The start: creates the GameManager and the GameView, connects to the server named by the
 * settings (res/values/settings.xml, or the preferences "host" and "port") and carries the
 * dialogs and views they use.
 */
public class YuzbironlineActivity extends Activity {

	/**
	 * Menu item ids, used both to add the items and to find them again when preparing and
	 * selecting, so they must stay distinct.
	 */
	static final int NEW_GAME = 1, CHAT = 2, SOUND = 3, CHANGE_NAME = 4, EXIT = 5;

	/**
	 * Static reference to the most recently created instance, set at the start of onCreate.
	 */
	static YuzbironlineActivity act;
	GameManager gm;
	GameView gv;
	TextView history;
	EditText chat;
	RekmobView rekmobView;
	TelephonyManager tm;
	boolean isWriting;
	SharedPreferences prefs;

	/**
	 * Bound to the main looper, so a message sent from the network thread runs handleMessage on
	 * the UI thread. msg.what picks the action, and codes not listed are ignored.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// obj is cast before the switch, so every message sent here must carry a String or
			// null.
			String text = (String) msg.obj;
			switch (msg.what) {
				case 0: Toast.makeText(YuzbironlineActivity.this, text, Toast.LENGTH_SHORT).show(); break;
				case 1: case 18: Toast.makeText(YuzbironlineActivity.this, text, Toast.LENGTH_LONG).show(); break;
				case 13: history.append(text); break;
				case 9: rekmobView.setVisibility(View.GONE); break;
				case 2: chat.setVisibility(View.VISIBLE); break;
				case 3: chat.setVisibility(View.GONE); gm.closeChatBubble(); break;
				// The message code itself is passed on as the interstitial's label.
				case 12: case 14: case 15: rekmobView.showInterstitial(String.valueOf(msg.what)); break;
				case 17: Toast.makeText(YuzbironlineActivity.this, R.string.purchase_completed, Toast.LENGTH_LONG).show(); break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		act = this;
		setContentView(R.layout.main);
		history = findViewById(R.id.history);
		chat = findViewById(R.id.chat);
		rekmobView = findViewById(R.id.rekmob);
		tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		prefs = getSharedPreferences("yuzbironline", MODE_PRIVATE);
		gm = new GameManager(this, handler);
		// deviceId reads prefs, so prefs must be set first.
		gm.deviceId = deviceId();
		gm.chat = prefs.getInt("chat", 1);
		gm.sound = prefs.getInt("sound", 1);
		// The login count grows by one on every create and is saved at once: a stored 2 becomes 3.
		gm.loginTime = prefs.getInt("loginTime", 0) + 1;
		prefs.edit().putInt("loginTime", gm.loginTime).apply();
		// Built after the manager's fields are filled, so the view sees the loaded settings.
		gv = new GameView(this, gm);
		((FrameLayout) findViewById(R.id.board)).addView(gv, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Any editor action sends the field's text to the table and clears the field; returning
		// true consumes the event.
		chat.setOnEditorActionListener((v, actionId, event) -> {
			gm.sendTableChat(chat.getText().toString());
			chat.setText("");
			return true;
		});
		// Stored preferences override the resource defaults, which lets the tests point the app at
		// their own port.
		final String host = prefs.getString("host", getString(R.string.server_host));
		final int port = prefs.getInt("port", getResources().getInteger(R.integer.server_port));
		// Android does not allow network I/O on the main thread. A null from configClient means no
		// connection was made, and the player gets a long message.
		new Thread(() -> {
			if (ConnectionBase.configClient(host, port, gm) == null)
				gm.showLongMessage(gm.not_connected);
		}).start();
	}

	/** ANDROID_ID, or an id made once and kept in the preferences when the device has none. */
	String deviceId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The generated UUID is used only when no id is stored yet, and it is saved, so the same
		// id comes back on later starts.
		if (id == null || id.equals("")) {
			id = prefs.getString("deviceId", UUID.randomUUID().toString());
			prefs.edit().putString("deviceId", id).apply();
		}
		return id;
	}

	@Override
	protected void onPause() {
		super.onPause();
		gm.windowActive = false;
		gv.halt();
		// Saved again on pause because the manager's count may have changed since onCreate.
		prefs.edit().putInt("loginTime", gm.loginTime).apply();
	}

	@Override
	protected void onResume() {
		super.onResume();
		gm.windowActive = true;
		gv.resume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, NEW_GAME, 0, gm.new_game);
		menu.add(0, CHAT, 0, R.string.chat).setCheckable(true);
		menu.add(0, SOUND, 0, R.string.sound).setCheckable(true);
		menu.add(0, CHANGE_NAME, 0, gm.change_name);
		menu.add(0, EXIT, 0, gm.exit);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(CHAT).setChecked(gm.chat == 1);
		menu.findItem(SOUND).setChecked(gm.sound == 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case NEW_GAME: gm.newGame(); break;
			// 1 - x flips 1 to 0 and 0 to 1; the new value is saved at once.
			case CHAT: gm.chat = 1 - gm.chat; prefs.edit().putInt("chat", gm.chat).apply(); break;
			case SOUND: gm.sound = 1 - gm.sound; prefs.edit().putInt("sound", gm.sound).apply(); break;
			case CHANGE_NAME: changeName(""); break;
			// finishGame runs first so the server is told before the activity ends.
			case EXIT: finishGame(); finish(); break;
			default: return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// A nonzero tableId means the player is at a table, so Back leaves the table for the room;
		// in the room, Back ends the app.
		if (gm.tableId != 0) {
			gm.gotoRoom();
		} else {
			finishGame();
			finish();
		}
	}

	/** A deliberate end: the server is told and the connection closed. */
	void finishGame() {
		gm.closeRequested = true;
		// With no connection there is nothing to tell or close, and only the flag is set.
		if (gm.getServerConnection() != null) {
			gm.quit();
			gm.getServerConnection().closeConnection();
		}
	}

	void askName() {
		askName("");
	}

	void askName(String message) {
		nameDialog(message, name -> gm.createAccount(name));
	}

	void changeName(String message) {
		nameDialog(message, name -> gm.changeName(name));
	}

	void complaint(String name) {
		textDialog(name + " " + getString(R.string.complaint), "", text -> gm.complaint(name, text));
	}

	void nameDialog(String message, Consumer<String> ok) {
		textDialog(getString(R.string.ask_name), message, ok);
	}

	/** A dialog with a text field; OK hands the text on. Safe to call from any thread. */
	void textDialog(String title, String message, Consumer<String> ok) {
		// runOnUiThread runs at once on the UI thread and otherwise posts the work there, so
		// network code can open dialogs.
		runOnUiThread(() -> {
			final EditText input = new EditText(this);
			// OK passes on the trimmed text; Cancel only closes the dialog.
			new AlertDialog.Builder(this).setTitle(title).setMessage(message).setView(input)
					.setPositiveButton(R.string.ok, (d, w) -> ok.accept(input.getText().toString().trim()))
					.setNegativeButton(R.string.cancel, null).show();
		});
	}

	void shareDialog() {
		// Opens the system chooser to share a plain-text invitation.
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share));
		startActivity(Intent.createChooser(send, getString(R.string.app_name)));
	}

	void supportApp() {
		// The market URI opens the store page for this app's own package.
		runOnUiThread(() -> new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.support)
				.setPositiveButton(R.string.ok, (d, w) -> startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName()))))
				.setNegativeButton(R.string.cancel, null).show());
	}
}
