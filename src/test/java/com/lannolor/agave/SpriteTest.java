/*
 * Tests Sprite's transforms and MainScreen's multi-touch. The first builds a two-frame image,
 * turns frame 1 about its reference pixel, and checks both the reported position and the painted
 * pixels. The second feeds MainScreen hand-made MotionEvents and logs each press and release the
 * logic receives, by x, to show which finger each one came from.
 */
package com.lannolor.agave;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lannolor.agave.ui.Sprite;
import com.lannolor.deathrace.GameTestRunner;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteTest {

	@Test
	public void transformsAboutTheReferencePixel() {
		// Two 3x2 frames side by side: frame 0 green, frame 1 blue with red at (0,0)
		Bitmap src = Bitmap.createBitmap(6, 2, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		for (int i = 0; i < 6; i++)
			src.setPixel(i % 3, i / 3, Color.GREEN);
		src.setPixel(3, 0, Color.RED);
		Sprite s = new Sprite(new Image(src), 3, 2);
		s.setFrame(1);
		s.defineReferencePixel(1, 0);
		s.setRefPixelPosition(10, 10);
		// ROT90 maps (x, y) of the 3x2 frame to (1 - y, x): the reference pixel (1,0) goes to
		// (1,1), so the sprite's corner is 10 - 1 = 9 on both axes.
		s.setTransform(Sprite.TRANS_ROT90);
		// Rotated frame is 2x3; the reference pixel lands at (1,1) of it and stays at (10,10)
		assertEquals(2, s.getWidth());
		assertEquals(3, s.getHeight());
		assertEquals(9, s.getX());
		assertEquals(9, s.getY());
		Bitmap dst = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		s.paint(new Graphics(new Canvas(dst)));
		// Red at frame (0,0) maps to (1,0) and is painted at (9 + 1, 9); (11,9) lies past the
		// 2-pixel width and stays transparent.
		assertEquals(Color.RED, dst.getPixel(10, 9));
		assertEquals(Color.BLUE, dst.getPixel(9, 11));
		assertEquals(0, dst.getPixel(11, 9));

		s.setTransform(Sprite.TRANS_MIRROR_ROT270);
		// Frame pixel (0,0) goes to (0,0) and the reference pixel (1,0) to (0,1)
		assertEquals(10, s.getX());
		assertEquals(9, s.getY());
		// Clears the first paint so that the second one's pixels are checked alone.
		dst.eraseColor(0);
		s.paint(new Graphics(new Canvas(dst)));
		assertEquals(Color.RED, dst.getPixel(10, 9));
		assertEquals(Color.BLUE, dst.getPixel(11, 11));
	}

	/** Fingers 0, 1 and 2 down; the first lifted, then the third, by then at index 1; then the second. */
	@Test
	public void multiTouchFollowsEachFingerById() {
		StringBuilder log = new StringBuilder();
		MainScreen screen = new MainScreen(new MainLogic() {
			public void think() {}
			public void draw(Graphics g) {}
			public void pointerPressed(int x, int y) { log.append(" p").append(x); }
			public void pointerReleased(int x, int y) { log.append(" r").append(x); }
		}, null);
		screen.setMultiTouch(true);
		SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
		screen.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0), holder);
		screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 0, 1), holder);
		screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 2 << 8, 0, 1, 2), holder);
		screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 1, 2), holder);
		// With finger 0 gone, index 1 in the action now names id 2, so x 30 must be released, not
		// id 1's x 20.
		screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 1, 2), holder);
		screen.onTouchEvent(touch(MotionEvent.ACTION_UP, 1), holder);
		assertEquals(" p10 p20 p30 r10 r30 r20", log.toString());
	}

	/** A touch of the fingers with these ids, each at x 10 * (id + 1). */
	private static MotionEvent touch(int action, int... ids) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 * (ids[i] + 1);
		}
		// The pointer count is the ids' length, so index i carries ids[i]; each new PointerCoords
		// leaves y at 0.
		return MotionEvent.obtain(0, 0, action, ids.length, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}
}
