package com.lannolor.deathrace;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannolor.agave.MainLogic;
import com.lannolor.agave.system.canvas.AndroidView;
import com.lannolor.deathrace.menu.IconContainer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of starting the game under Robolectric: what a phone does. It starts the real
 * Main, hands the game's view its surface, and follows a script named by -Dscript, one command a
 * line: wait MS, tap X Y, press X Y, release X Y, drag X1 Y1 X2 Y2, key NAME (BACK, MENU,
 * DPAD_UP/DOWN/LEFT/RIGHT/CENTER), keydown NAME, keyup NAME, click IDNAME, type IDNAME TEXT (- for the dialog's field),
 * answer N (button 1 positive, 2 negative, or list item N+10), pause, resume, restart, shot NAME.
 * The game's tests take it as a rule.
 */
@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class GameHost extends ExternalResource {

	static final int WIDTH = 480;
	static final int HEIGHT = 800;

	ActivityController<Main> controller;
	Main main;
	AndroidView view;
	/** Given between the same two frames as the key that reaches a tutorial's last step, after which the race is still to come. */
	String atTutorialEnd = "key DPAD_CENTER";

	@Test
	public void run() throws Exception {
		StringBuilder script = new StringBuilder();
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("script")));
		for (String line; (line = in.readLine()) != null;) {
			script.append(line).append('\n');
		}
		in.close();
		start();
		script(script.toString());
		stop();
	}

	/** Follows the commands, one a line; lines starting with # are comments. */
	void script(String script) throws Exception {
		for (String line : script.split("\n")) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				System.out.println("> " + line);
				// Lines split into at most three parts, so TEXT in "type IDNAME TEXT" keeps its
				// spaces. command joins the coordinates back together.
				command(line.trim().split(" ", 3));
			}
		}
	}

	void start() {
		// Every media source reports a 2000 ms length and no preparation delay, so the game's
		// sounds can be prepared without real files.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		// The game's AndroidView, wherever it sits in the window's view tree.
		view = find(main.getWindow().getDecorView());
		SurfaceHolder holder = view.getHolder();
		// Robolectric creates no surface of its own. Calling each callback by hand, created before
		// changed, gives the view a 480x800 surface as a phone would.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	/** From the start to a time attack on the first track, through its tutorial, until the lights go. */
	GameTemplate toTimeAttack() throws Exception {
		GameTemplate gt = toRace(GameTemplate.MODE_TIMEATTACK);
		assertTrue("the race starts", waitFor(() -> gt.isRaceStarted(), 30000));
		return gt;
	}

	/**
	 * From the start to a race of the type (4 deathmatch, 5 time attack, 6 race) on the first track,
	 * through its tutorial, until the race is set up.
	 */
	GameTemplate toRace(int type) throws Exception {
		toMap();
		return raceFromMap(type);
	}

	/** From the world map on a track to a race of the type there, through its tutorial, until the race is set up. */
	GameTemplate raceFromMap(int type) throws Exception {
		waitForMap();
		script("key DPAD_CENTER");
		IconContainer types = field(worldMap(), "_iconMenu");
		// The types are numbered from deathmatch and each right key moves one type. Each key is
		// given only once canChangeMenu holds again.
		for (int i = GameTemplate.MODE_DEATHMATCH; i < type; i++) {
			script("key DPAD_RIGHT");
			assertTrue("the race types turn", waitFor(types::canChangeMenu, 10000));
		}
		script("key DPAD_CENTER");
		GameTemplate gt = main.gm._gt;
		assertTrue("the race loads", waitForState(GameLogic.STATE_RACE, 30000));
		// each step of the tutorial, if one shows, until its last, which the game ends by itself on its next frame
		assertTrue("the tutorial ends", pressWhile("DPAD_CENTER", () -> gt.isTutorialActive() && !gt.isLevelFinished(), atTutorialEnd, 30000));
		assertTrue("the race is set up", waitFor(() -> gt.getMode() == type && main.gm.getGameState() == GameLogic.STATE_RACE, 30000));
		return gt;
	}

	/** From the start to the world map on the first track, with the first visit's hint closed. */
	void toMap() throws Exception {
		toPortal();
		script("click play_button");
		assertTrue("the map shows", waitForState(GameLogic.STATE_MAP, 10000));
		// Only the first visit shows this hint, and a centre key closes it.
		if (worldMap().getSelState() == WorldMap.TUTORIAL_WINDOW) {
			script("key DPAD_CENTER");
		}
		waitForMap();
	}

	/** Waits for the portal's menu over the loaded game. */
	void toPortal() throws InterruptedException {
		assertTrue("the portal shows", waitFor(() -> main.gm.getGameState() == GameLogic.STATE_PORTAL
				&& Main.mainMenuLayout.getVisibility() == View.VISIBLE, 30000));
	}

	/** Waits until the world map's view rests on its location, where the map takes a key for it. */
	void waitForMap() throws InterruptedException {
		assertTrue("the map comes to rest", waitFor(() -> main.gm.getGameState() == GameLogic.STATE_MAP
				&& (Boolean) field(worldMap(), "_isCameraOnTrack"), 10000));
	}

	/** Keys to the race's quick menu (MENU opens it), each once the race can show it and its icons are at rest. */
	void quickMenu(String... keys) throws Exception {
		for (String key : keys) {
			assertTrue("the quick menu takes " + key, waitFor(() -> {
				IconContainer menu = field(main.gm, "_quickMenu");
				// A null menu has not been opened yet, so only canDisplayQuickMenu decides.
				return main.gm._gt.canDisplayQuickMenu() && (menu == null || menu.canChangeMenu());
			}, 10000));
			script("key " + key);
		}
	}

	/** From a race's end through its achievements and summary, until the summary takes the key to leave. */
	void toSummaryEnd(GameTemplate gt) throws Exception {
		assertTrue("the summary ends", pressWhile("DPAD_CENTER", () -> !gt.isLevelFinished(), null, 60000));
	}

	/**
	 * Presses the key every few frames while the condition holds, checked and pressed between two of
	 * the game's frames, for at most ms, and gives the command then, if any, between the same two frames
	 * as the press that ends the condition; returns whether the condition ended.
	 */
	boolean pressWhile(String key, BooleanSupplier condition, String then, int ms) throws Exception {
		int code = keyCode(key);
		// The time limit is wall-clock time; between tries the game runs three frames of its own.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; waitFrames(3)) {
			// Holding the holder's lock, as shot does around draw, keeps the check, the press and
			// the follow-up between the same two frames.
			synchronized (view.getHolder()) {
				if (!condition.getAsBoolean()) {
					return true;
				}
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
				// The follow-up runs only after the press that ended the condition.
				if (then != null && !condition.getAsBoolean()) {
					command(then.split(" ", 3));
				}
			}
		}
		// One last check, so a condition that ended during the final frames still counts.
		return !condition.getAsBoolean();
	}

	/** The game's world map, which GameLogic keeps to itself. */
	WorldMap worldMap() {
		return field(main.gm, "_worldMap");
	}

	/** A field that the game keeps to itself, for what it shows only on the screen. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// getDeclaredField looks at the owner's own class only. A field declared in a
			// superclass fails and surfaces here as IllegalStateException.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** As a test's rule, ends the game's thread also after a failure, so that it runs into no later test. */
	@Override
	protected void after() {
		try {
			// Does nothing when the game was never started.
			stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Ends the game's thread and waits for it, so that no frame of it runs into what follows. */
	void stop() throws InterruptedException {
		if (main != null) {
			// The thread is read before finish and waited on afterwards; a null thread counts as
			// ended.
			Thread game = field(view, "runThread");
			main.screen.finish();
			assertTrue("the game ends", waitFor(() -> game == null || !game.isAlive(), 10000));
		}
	}

	private static AndroidView find(View v) {
		if (v instanceof AndroidView) {
			return (AndroidView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AndroidView found = find(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void command(String[] c) throws Exception {
		String op = c[0];
		if (op.equals("wait")) {
			waitMs(Integer.parseInt(c[1]));
		} else if (op.equals("tap") || op.equals("press") || op.equals("release") || op.equals("drag")) {
			// The line was split into at most three parts, so the numbers are joined and split
			// again; drag gets its four back.
			String[] n = (c[1] + " " + c[2]).split(" ");
			int x = Integer.parseInt(n[0]), y = Integer.parseInt(n[1]);
			if (op.equals("drag")) {
				touch(MotionEvent.ACTION_DOWN, x, y);
				// A drag moves through the integer midpoint first, so the view sees two moves
				// before the up.
				touch(MotionEvent.ACTION_MOVE, (x + Integer.parseInt(n[2])) / 2, (y + Integer.parseInt(n[3])) / 2);
				touch(MotionEvent.ACTION_MOVE, Integer.parseInt(n[2]), Integer.parseInt(n[3]));
				touch(MotionEvent.ACTION_UP, Integer.parseInt(n[2]), Integer.parseInt(n[3]));
			} else {
				// tap sends down and up, press only down, release only up.
				if (!op.equals("release")) {
					touch(MotionEvent.ACTION_DOWN, x, y);
				}
				if (!op.equals("press")) {
					touch(MotionEvent.ACTION_UP, x, y);
				}
			}
			waitMs(100);
		} else if (op.startsWith("key")) {
			int code = keyCode(c[1]);
			if (!op.equals("keyup")) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			}
			if (!op.equals("keydown")) {
				view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			}
			waitMs(100);
		} else if (op.equals("click")) {
			main.findViewById(id(c[1])).performClick();
			waitMs(100);
		} else if (op.equals("type")) {
			// "-" is the field of the dialog showing
			View field = c[1].equals("-") ? focused(dialog().getWindow().getDecorView()) : main.findViewById(id(c[1]));
			((TextView) field).setText(c.length > 2 ? c[2] : "");
		} else if (op.equals("answer")) {
			answer(Integer.parseInt(c[1]));
			waitMs(100);
		} else if (op.equals("pause")) {
			controller.pause();
		} else if (op.equals("resume")) {
			controller.resume();
			waitMs(100);
		} else if (op.equals("restart")) {
			stop();
			// The old game thread ends before the activity is torn down, then a fresh activity and
			// surface are set up.
			controller.pause().stop().destroy();
			start();
		} else if (op.equals("shot")) {
			shot(c[1]);
		}
	}

	static int keyCode(String name) throws ReflectiveOperationException {
		// The name is looked up as a KEYCODE_ constant. An unknown name throws
		// NoSuchFieldException.
		return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
	}

	int id(String name) {
		// getIdentifier gives 0 for a name with no id.
		return main.getResources().getIdentifier(name, "id", main.getPackageName());
	}

	/** Lets the game's own thread run while the main looper is idled. */
	void waitMs(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			// Idling the main looper every 10 ms runs work posted to the UI thread while the
			// game's thread keeps going. The last idle runs what was posted during the final
			// sleep.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the condition holds, for at most ms; returns whether it held. */
	boolean waitFor(BooleanSupplier condition, int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			waitMs(50);
		}
		return condition.getAsBoolean();
	}

	/** Lets the game run n frames of its own. */
	void waitFrames(int n) throws InterruptedException {
		// MainLogic.counter is read once here and compared against the later value.
		long end = MainLogic.counter + n;
		assertTrue("the game runs", waitFor(() -> MainLogic.counter >= end, 30000));
	}

	/** Waits until the game is in the state, for at most ms; returns whether it is. */
	boolean waitForState(int state, int ms) throws InterruptedException {
		return waitFor(() -> main.gm.getGameState() == state, ms);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		// The view handles the event within the call, so it can go back to the pool at once.
		e.recycle();
	}

	/** The dialog showing, once one shows. */
	Dialog dialog() throws InterruptedException {
		assertTrue("a dialog shows", waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing(), 10000));
		return ShadowDialog.getLatestDialog();
	}

	void answer(int n) throws InterruptedException {
		Dialog d = dialog();
		if (n >= 10) {
			ListView list = ((AlertDialog) d).getListView();
			// List item n - 10 is given as both position and id.
			list.performItemClick(list.getAdapter().getView(n - 10, null, list), n - 10, n - 10);
		} else {
			((AlertDialog) d).getButton(n == 1 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		}
	}

	/** The frame through the game's own draw path, with the visible native layer and dialog over it. */
	Bitmap shot(String name) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		synchronized (view.getHolder()) {
			main.screen.draw(new Graphics(canvas));
		}
		if (Main.mainMenuLayout.getVisibility() == View.VISIBLE) {
			Main.mainMenuLayout.draw(canvas);
			printTexts(Main.mainMenuLayout);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View decor = d.getWindow().getDecorView();
			canvas.save();
			// Centred by integer halves, e.g. a 400-wide dialog goes to x = (480 - 400) / 2 = 40.
			canvas.translate((WIDTH - decor.getWidth()) / 2, (HEIGHT - decor.getHeight()) / 2);
			decor.draw(canvas);
			canvas.restore();
			printTexts(decor);
		}
		if (name != null) {
			// NAME.png is written to the working directory.
			FileOutputStream out = new FileOutputStream(name + ".png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return bmp;
	}

	private static View focused(View v) {
		// The first EditText in depth-first order stands for the dialog's field.
		if (v instanceof EditText) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = focused(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void printTexts(View v) {
		// An invisible view hides its whole subtree, so none of its texts print.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
