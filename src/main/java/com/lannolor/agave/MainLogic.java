package com.lannolor.agave;

import android.util.Base64;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.agave.utils.Vector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logic that MainScreen drives once per frame, and the engine services the game reaches
 * statically: screen size, frame counter, the image table and cache, the text table and a few
 * helpers.
 */
public abstract class MainLogic {

	/**
	 * At 16 frames a second one frame lasts 62.5 ms.
	 */
	public final static int FPS = 16;

	/** Languages of the strings_xx raw resources; a device language without a file reads English. */
	private final static String[] LANGUAGES = { "ar", "de", "en", "es", "fr", "it", "pt", "ru" };

	/**
	 * Index of "en" in LANGUAGES; keep it in step if the array is reordered.
	 */
	private final static int LANG_ENGLISH = 2;

	public static int width, height, halfWidth, halfHeight;

	public static int tmpWidth, tmpHeight, tmpHalfWidth, tmpHalfHeight;

	public static long counter;

	public static String[] strings;

	public static String version;

	public static int defaultVolume = 90;

	public static boolean defaultVibraSupport = true;

	/** Frame size {w, h} of every image id, and its drawable name; set by the game. */
	public static int[][] imgData;

	protected static String[] imgNames;

	/** Loading progress, advanced by incProgress while something loads. */
	protected static int progress;

	private static Image[] images;

	private static Vector imagesToLoad = new Vector();

	private static int currLang = LANG_ENGLISH;

	protected MainScreen screen;

	protected boolean paused;

	public void setCanvasReference(MainScreen screen) {
		this.screen = screen;
	}

	public abstract void think();

	public abstract void draw(Graphics g);

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void notifyInterruption() {
	}

	public void notifyLandscapeMode(boolean landscape) {
	}

	/** Readings of the accelerometer, once Main.initSensor has started it. */
	public void accelerometerChanged(float x, float y, float z) {
	}

	public void pause(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Every call gives a new Sprite, so several sprites can show different frames and transforms of
	 * one image. An image that was not preloaded is loaded here.
	 */
	public static Sprite loadSprite(int id) {
		// imgData[id] must hold {frame width, frame height}; a wrong size changes the frame count
		// Sprite computes.
		return new Sprite(getImage(id), imgData[id][0], imgData[id][1]);
	}

	public static Sprite loadTqmSprite(int id) {
		return loadSprite(id);
	}

	private static Image getImage(int id) {
		// The cache is sized on first use, so imgNames must be set before any image is requested.
		if (images == null) {
			images = new Image[imgNames.length];
		}
		if (images[id] == null) {
			try {
				images[id] = Image.createImage(Main.resources.openRawResource(Main.getResId(imgNames[id])));
			} catch (IOException e) {
				// An unreadable image becomes an unchecked exception, so callers handle no
				// IOException.
				throw new IllegalArgumentException("image " + imgNames[id] + " not readable");
			}
		}
		return images[id];
	}

	public static void initImagesToLoad() {
		imagesToLoad.removeAllElements();
	}

	public static void addImageToLoad(int id) {
		// Duplicates are kept; the second load of an id finds it cached and does no work.
		imagesToLoad.addElement(new Integer(id));
	}

	/**
	 * Loads the queued images, at most count of them; -1 loads them all.
	 */
	public static void preloadImages(int count) {
		// A negative count never reaches 0 through count--, so -1 drains the queue; 0 loads
		// nothing.
		while (!imagesToLoad.isEmpty() && count-- != 0) {
			getImage(((Integer) imagesToLoad.firstElement()).intValue());
			// Removed only after loading, so an image that throws stays at the head of the queue.
			imagesToLoad.removeElementAt(0);
		}
	}

	public static void disposeImage(int id) {
		if (images != null) {
			// The next getImage or loadSprite reloads it; existing sprites keep their own image
			// reference.
			images[id] = null;
		}
	}

	public static void incProgress(int steps) {
		progress += steps;
	}

	/**
	 * Reads strings_xx for the device language, or English. One entry a line; the two characters
	 * \n inside an entry stand for a line break.
	 */
	protected static void loadStrings() throws IOException {
		// Reset first so a reload after a locale change can fall back to English.
		currLang = LANG_ENGLISH;
		String lang = Locale.getDefault().getLanguage();
		for (int i = 0; i < LANGUAGES.length; i++) {
			// A listed language is used only if its raw resource exists too; getIdentifier returns
			// 0 otherwise.
			if (LANGUAGES[i].equals(lang) && Main.resources.getIdentifier("strings_" + lang, "raw", Main.context.getPackageName()) != 0) {
				currLang = i;
			}
		}
		InputStream in = Main.resources.openRawResource(Main.getRawResId("strings_" + LANGUAGES[currLang]));
		// Read as UTF-8 so the non-Latin files decode correctly.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		Vector lines = new Vector(400);
		String line;
		// Line i of the file becomes strings[i], empty lines included, so ids match line
		// positions.
		while ((line = reader.readLine()) != null) {
			lines.addElement(replaceKeyString(line, "\\n", "\n"));
		}
		reader.close();
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	public static int getCurrLang() {
		return currLang;
	}

	/**
	 * Splits s at every separator; empty pieces are left out.
	 */
	public static Vector parseBy(String s, String separator) {
		Vector v = new Vector();
		int start = 0;
		// <= lets the last piece be reached; e.g. "a,,b" split at "," gives [a, b], and "" gives
		// an empty Vector.
		while (start <= s.length()) {
			int end = s.indexOf(separator, start);
			if (end < 0) {
				end = s.length();
			}
			if (end > start) {
				v.addElement(s.substring(start, end));
			}
			start = end + separator.length();
		}
		return v;
	}

	/**
	 * Replaces every occurrence of key in text with value.
	 */
	public static String replaceKeyString(String text, String key, String value) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int pos;
		// Matches do not overlap: "aaa" with key "aa" and value "b" gives "ba".
		while ((pos = text.indexOf(key, start)) >= 0) {
			sb.append(text.substring(start, pos)).append(value);
			start = pos + key.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	public static Image getImageFromString(String base64) {
		// Base64.DEFAULT also accepts input broken into lines.
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Fills the rectangle with colours running from argb1 to argb2 in the given number of steps,
	 * downwards when vertical, else rightwards. The second step count limits how many steps are
	 * drawn.
	 */
	public static void drawGradient(Graphics g, int x, int y, int w, int h, int argb1, int argb2, int steps, int drawnSteps, boolean vertical) {
		int length = vertical ? h : w;
		// Each channel runs from c1 at step 0 to c2 at step steps-1; 3 steps from 0x00 to 0xFF
		// give 0x00, 0x7F, 0xFF.
		for (int i = 0; i < steps && i < drawnSteps; i++) {
			int color = 0;
			// Only the three low colour bytes are blended; the top (alpha) byte of argb1 and argb2
			// is not used.
			for (int shift = 0; shift < 24; shift += 8) {
				int c1 = (argb1 >> shift) & 0xFF;
				int c2 = (argb2 >> shift) & 0xFF;
				color |= (c1 + (c2 - c1) * i / Math.max(1, steps - 1)) << shift;
			}
			g.setColor(color);
			// Bands split length by integer division without gaps: length 10 in 3 steps gives 0-3,
			// 3-6, 6-10.
			int from = length * i / steps;
			int to = length * (i + 1) / steps;
			if (vertical) {
				g.fillRect(x, y + from, w, to - from);
			} else {
				g.fillRect(x + from, y, to - from, h);
			}
		}
	}
}
