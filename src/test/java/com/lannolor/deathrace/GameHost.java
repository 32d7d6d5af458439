package com.lannolor.deathrace;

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

import com.lannolor.agave.system.canvas.AndroidView;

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
				command(line.trim().split(" ", 3));
			}
		}
	}

	void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		view = find(main.getWindow().getDecorView());
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		}
	}

	/** From the start to a time attack on the first track, through its tutorial, until the lights go. */
	GameTemplate toTimeAttack() throws Exception {
		GameTemplate gt = toRace(GameTemplate.MODE_TIMEATTACK);
		waitFor(() -> gt.isRaceStarted(), 15000);
		return gt;
	}

	/**
	 * From the start to a race of the type (4 deathmatch, 5 time attack, 6 race) on the first track,
	 * through its tutorial, until the race is set up.
	 */
	GameTemplate toRace(int type) throws Exception {
		toMap();
		script("key DPAD_CENTER\nwait 800");
		for (int i = GameTemplate.MODE_DEATHMATCH; i < type; i++) {
			script("key DPAD_RIGHT\nwait 800");
		}
		script("key DPAD_CENTER\nwait 3000");
		GameTemplate gt = main.gm._gt;
		for (long end = System.currentTimeMillis() + 20000; (gt.getMode() != type
				|| main.gm.getGameState() != GameLogic.STATE_RACE) && System.currentTimeMillis() < end;) {
			script("key DPAD_CENTER\nwait 200");
		}
		return gt;
	}

	/** From the start to the world map on the first track, with the first visit's hint closed. */
	void toMap() throws Exception {
		waitForState(GameLogic.STATE_PORTAL, 20000);
		script("click play_button");
		waitForState(GameLogic.STATE_MAP, 10000);
		script("wait 1500");
		if (worldMap().getSelState() == WorldMap.TUTORIAL_WINDOW) {
			script("key DPAD_CENTER\nwait 300");
		}
	}

	/** The game's world map, which GameLogic keeps to itself. */
	WorldMap worldMap() throws ReflectiveOperationException {
		Field f = GameLogic.class.getDeclaredField("_worldMap");
		f.setAccessible(true);
		return (WorldMap) f.get(main.gm);
	}

	/** As a test's rule, ends the game's thread also after a failure, so that it runs into no later test. */
	@Override
	protected void after() {
		try {
			stop();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void stop() throws InterruptedException {
		if (main != null) {
			main.screen.finish();
			waitMs(300);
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
			String[] n = (c[1] + " " + c[2]).split(" ");
			int x = Integer.parseInt(n[0]), y = Integer.parseInt(n[1]);
			if (op.equals("drag")) {
				touch(MotionEvent.ACTION_DOWN, x, y);
				touch(MotionEvent.ACTION_MOVE, (x + Integer.parseInt(n[2])) / 2, (y + Integer.parseInt(n[3])) / 2);
				touch(MotionEvent.ACTION_MOVE, Integer.parseInt(n[2]), Integer.parseInt(n[3]));
				touch(MotionEvent.ACTION_UP, Integer.parseInt(n[2]), Integer.parseInt(n[3]));
			} else {
				if (!op.equals("release")) {
					touch(MotionEvent.ACTION_DOWN, x, y);
				}
				if (!op.equals("press")) {
					touch(MotionEvent.ACTION_UP, x, y);
				}
			}
			waitMs(100);
		} else if (op.startsWith("key")) {
			int code = KeyEvent.class.getField("KEYCODE_" + c[1]).getInt(null);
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
			View field = c[1].equals("-") ? focused(ShadowDialog.getLatestDialog().getWindow().getDecorView()) : main.findViewById(id(c[1]));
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
			main.screen.finish();
			waitMs(300);
			controller.pause().stop().destroy();
			start();
		} else if (op.equals("shot")) {
			shot(c[1]);
		}
	}

	int id(String name) {
		return main.getResources().getIdentifier(name, "id", main.getPackageName());
	}

	/** Lets the game's own thread run while the main looper is idled. */
	void waitMs(int ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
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

	/** Waits until the game is in the state, for at most ms; returns whether it is. */
	boolean waitForState(int state, int ms) throws InterruptedException {
		return waitFor(() -> main.gm.getGameState() == state, ms);
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(e);
		e.recycle();
	}

	void answer(int n) {
		Dialog d = ShadowDialog.getLatestDialog();
		if (n >= 10) {
			ListView list = ((AlertDialog) d).getListView();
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
			canvas.translate((WIDTH - decor.getWidth()) / 2, (HEIGHT - decor.getHeight()) / 2);
			decor.draw(canvas);
			canvas.restore();
			printTexts(decor);
		}
		if (name != null) {
			FileOutputStream out = new FileOutputStream(name + ".png");
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		return bmp;
	}

	private static View focused(View v) {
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
