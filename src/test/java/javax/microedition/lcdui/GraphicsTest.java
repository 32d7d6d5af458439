/*
 * Checks the MIDP-style Graphics drawing onto an Android Canvas over a 100x60 white bitmap:
 * anchoring of text, translated clipping, and drawRegion with rotations. Each test reads the
 * result pixel by pixel. setUp runs before each test, so each one starts with a white bitmap and a
 * Graphics with no translation or clip.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.lannolor.deathrace.GameTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

	private Bitmap bmp;

	private Graphics g;

	@Before
	public void setUp() {
		bmp = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		g = new Graphics(new Canvas(bmp));
	}

	@Test
	public void anchoredStringLiesLeftOfAndBelowTopRight() {
		g.drawString("MMM", 80, 20, Graphics.TOP | Graphics.RIGHT);
		// Bounding box of the dark pixels, red below 128; the start values lie outside the bitmap
		// so any found pixel replaces them.
		int minX = 100, maxX = -1, minY = 100, maxY = -1;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < 100; x++) {
				if (Color.red(bmp.getPixel(x, y)) < 128) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		}
		// With the RIGHT anchor at x 80, the right edge must end before 80 and within 5 pixels of
		// it.
		assertTrue("right edge " + maxX, maxX < 80 && maxX > 74);
		// The left edge must lie more than half the string's width left of the anchor.
		assertTrue("left edge " + minX, minX < 80 - g.getFont().stringWidth("MMM") / 2);
		assertTrue("top " + minY, minY >= 20 && minY < 20 + g.getFont().getHeight() / 2);
		assertTrue("bottom " + maxY, maxY < 20 + g.getFont().getHeight());
	}

	@Test
	public void clipIsTranslatedAndSetClipEnlargesAgain() {
		// setClip(0,0,20,20) after translate(10,10) covers device pixels 10 to 29.
		// clipRect(5,5,30,30) cuts that to translated 5 to 19, which is x 5, width 15, and device
		// 15 to 29.
		g.translate(10, 10);
		g.setClip(0, 0, 20, 20);
		g.clipRect(5, 5, 30, 30);
		assertEquals(5, g.getClipX());
		assertEquals(15, g.getClipWidth());
		g.setColor(0xFF0000);
		g.fillRect(-50, -50, 200, 200);
		// The red fill lands only on device 15 to 29, so 14 and 30 stay white.
		assertEquals(Color.WHITE, bmp.getPixel(14, 14));
		assertEquals(Color.RED, bmp.getPixel(15, 15));
		assertEquals(Color.RED, bmp.getPixel(29, 29));
		assertEquals(Color.WHITE, bmp.getPixel(30, 30));
		// setClip replaces the clip: translated 0 to 39 is device 10 to 49. The outline of
		// 0,0,30,30 runs over device 10 to 40 inclusive, so 40,40 and 40,25 are blue and 41,41 is
		// not.
		g.setClip(0, 0, 40, 40);
		g.setColor(0x0000FF);
		g.drawRect(0, 0, 30, 30);
		assertEquals(Color.BLUE, bmp.getPixel(40, 40));
		assertEquals(Color.BLUE, bmp.getPixel(40, 25));
		assertEquals(Color.WHITE, bmp.getPixel(41, 41));
	}

	@Test
	public void rotatedRegionLandsWhereMidpPutsIt() {
		// Source 6x2: columns 0 and 1 green, 2 and 3 red, 4 and 5 blue. The region from x 2 with
		// width 4 leaves the green out.
		Bitmap src = Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.GREEN);
		for (int y = 0; y < 2; y++) {
			for (int x = 2; x < 6; x++) {
				src.setPixel(x, y, x < 4 ? Color.RED : Color.BLUE);
			}
		}
		Image img = new Image(src);
		// region red|blue turned clockwise: red on top; box 2x4 with its bottom right at 20,20
		g.drawRegion(img, 2, 0, 4, 2, 5, 20, 20, Graphics.BOTTOM | Graphics.RIGHT);
		// anticlockwise: blue on top; box centred on 50,10
		g.drawRegion(img, 2, 0, 4, 2, 6, 50, 10, Graphics.HCENTER | Graphics.VCENTER);
		// Each turned region is 2 wide and 4 high. Bottom right at 20,20 covers columns 18 to 19
		// and rows 16 to 19, red above blue. Centred on 50,10 covers columns 49 to 50 and rows 8
		// to 11, blue above red.
		int[][] expect = { { 18, 16, Color.RED }, { 19, 17, Color.RED }, { 18, 18, Color.BLUE }, { 19, 19, Color.BLUE },
				{ 17, 17, Color.WHITE }, { 18, 15, Color.WHITE }, { 20, 19, Color.WHITE },
				{ 49, 8, Color.BLUE }, { 50, 9, Color.BLUE }, { 49, 10, Color.RED }, { 50, 11, Color.RED }, { 51, 10, Color.WHITE } };
		for (int[] e : expect) {
			assertEquals(e[0] + "," + e[1], e[2], bmp.getPixel(e[0], e[1]));
		}
	}
}
