package com.lannolor.agave.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDP 2.0 javax.microedition.lcdui.game.Sprite over equal frames cut row-major from one image,
 * with the default frame sequence 0..n-1. x and y are the top-left corner of the transformed
 * frame; the reference pixel is given in untransformed frame coordinates.
 */
public class Sprite {

	public static final int TRANS_NONE = 0;
	public static final int TRANS_MIRROR_ROT180 = 1;
	public static final int TRANS_MIRROR = 2;
	public static final int TRANS_ROT180 = 3;
	public static final int TRANS_MIRROR_ROT270 = 4;
	public static final int TRANS_ROT90 = 5;
	public static final int TRANS_ROT270 = 6;
	public static final int TRANS_MIRROR_ROT90 = 7;

	private Image img;
	private int frameW, frameH, cols, frameCount;
	private int frame, transform;
	private int x, y, refX, refY;
	private boolean visible = true;

	public Sprite(Image img, int frameWidth, int frameHeight) {
		this.img = img;
		frameW = frameWidth;
		frameH = frameHeight;
		// Partial frames at the edges are dropped: a 100x40 image of 30x20 frames gives 3 columns,
		// 2 rows, 6 frames.
		cols = img.getWidth() / frameWidth;
		frameCount = cols * (img.getHeight() / frameHeight);
	}

	/**
	 * x of the reference pixel inside the frame drawn with transform t.
	 */
	private int refTX(int t) {
		// e.g. TRANS_MIRROR on a 16 px wide frame moves refX 3 to 12.
		switch (t) {
			case TRANS_MIRROR:
			case TRANS_ROT180:
				return frameW - 1 - refX;
			case TRANS_ROT90:
			case TRANS_MIRROR_ROT90:
				return frameH - 1 - refY;
			case TRANS_ROT270:
			case TRANS_MIRROR_ROT270:
				return refY;
			default:
				return refX;
		}
	}

	private int refTY(int t) {
		switch (t) {
			case TRANS_MIRROR_ROT180:
			case TRANS_ROT180:
				return frameH - 1 - refY;
			case TRANS_ROT90:
			case TRANS_MIRROR_ROT270:
				return refX;
			case TRANS_ROT270:
			case TRANS_MIRROR_ROT90:
				return frameW - 1 - refX;
			default:
				return refY;
		}
	}

	public int getWidth() {
		// Transforms 4 to 7 all turn the frame by 90 degrees, swapping width and height.
		return transform >= TRANS_MIRROR_ROT270 ? frameH : frameW;
	}

	public int getHeight() {
		return transform >= TRANS_MIRROR_ROT270 ? frameW : frameH;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void defineReferencePixel(int x, int y) {
		refX = x;
		refY = y;
	}

	public void setRefPixelPosition(int x, int y) {
		// Places the frame so the transformed reference pixel lands on (x, y).
		this.x = x - refTX(transform);
		this.y = y - refTY(transform);
	}

	/**
	 * The reference pixel keeps its place on screen, so x and y move.
	 */
	public void setTransform(int t) {
		// Shift by old minus new offset: 16 px wide, refX 3, NONE to MIRROR moves x by 3 - 12 =
		// -9.
		x += refTX(transform) - refTX(t);
		y += refTY(transform) - refTY(t);
		transform = t;
	}

	public void setFrame(int sequenceIndex) {
		if (sequenceIndex < 0 || sequenceIndex >= frameCount)
			throw new IndexOutOfBoundsException();
		frame = sequenceIndex;
	}

	public int getFrame() {
		return frame;
	}

	public void nextFrame() {
		// Wraps from the last frame back to 0.
		frame = (frame + 1) % frameCount;
	}

	public int getFrameSequenceLength() {
		return frameCount;
	}

	public int getRawFrameCount() {
		return frameCount;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void paint(Graphics g) {
		if (visible)
			g.drawRegion(img, (frame % cols) * frameW, (frame / cols) * frameH, frameW, frameH,
					transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
