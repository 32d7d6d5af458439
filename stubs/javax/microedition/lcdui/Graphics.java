// Stands in for the MIDP class javax.microedition.lcdui.Graphics on Android, drawing on an android.graphics.Canvas.
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class Graphics {

	public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32, BASELINE = 64;

	private final Paint paint = new Paint();

	private final Path path = new Path();

	private final RectF rect = new RectF();

	private final Matrix matrix = new Matrix();

	private Canvas canvas;

	private Font font = Font.getDefaultFont();

	private int color;

	/* translation, and the clip in absolute (untranslated) coordinates */
	private int tx, ty, cx, cy, cw, ch;

	/* canvas save count under our clip and translation */
	private int base;

	/**
	 * MIDP's Graphics has no public constructor. This one wraps a Canvas, and reset rebinds it
	 * with translation and clip dropped.
	 */
	public Graphics(Canvas c) {
		paint.setAntiAlias(false);
		paint.setFilterBitmap(false);
		setColor(0);
		reset(c);
	}

	public void reset(Canvas c) {
		canvas = c;
		base = c.getSaveCount();
		tx = ty = cx = cy = 0;
		cw = c.getWidth();
		ch = c.getHeight();
		applyClip();
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Canvas clips can only shrink, so a new clip restores the saved state and clips again.
	 */
	private void applyClip() {
		canvas.restoreToCount(base);
		canvas.save();
		canvas.clipRect(cx, cy, cx + cw, cy + ch);
		canvas.translate(tx, ty);
	}

	public void setColor(int rgb) {
		color = rgb & 0xFFFFFF;
		paint.setColor(0xFF000000 | rgb);
	}

	public void setColor(int r, int g, int b) {
		setColor((r & 255) << 16 | (g & 255) << 8 | (b & 255));
	}

	public int getColor() {
		return color;
	}

	public void setFont(Font f) {
		font = f == null ? Font.getDefaultFont() : f;
	}

	public Font getFont() {
		return font;
	}

	public void translate(int dx, int dy) {
		tx += dx;
		ty += dy;
		canvas.translate(dx, dy);
	}

	public int getTranslateX() {
		return tx;
	}

	public int getTranslateY() {
		return ty;
	}

	public void setClip(int x, int y, int w, int h) {
		cx = x + tx;
		cy = y + ty;
		cw = Math.max(0, w);
		ch = Math.max(0, h);
		applyClip();
	}

	public void clipRect(int x, int y, int w, int h) {
		int x1 = Math.max(cx, x + tx), y1 = Math.max(cy, y + ty);
		cw = Math.max(0, Math.min(cx + cw, x + tx + w) - x1);
		ch = Math.max(0, Math.min(cy + ch, y + ty + h) - y1);
		cx = x1;
		cy = y1;
		applyClip();
	}

	public int getClipX() {
		return cx - tx;
	}

	public int getClipY() {
		return cy - ty;
	}

	public int getClipWidth() {
		return cw;
	}

	public int getClipHeight() {
		return ch;
	}

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * As in MIDP the outline covers w+1 x h+1 pixels.
	 */
	public void drawRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + .5f, y + .5f, x + w + .5f, y + h + .5f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
		canvas.drawPoint(x2 + .5f, y2 + .5f, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		paint.setStyle(Paint.Style.FILL);
		path.rewind();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		canvas.drawPath(path, paint);
	}

	/**
	 * MIDP angles run counter-clockwise, Android's clockwise.
	 */
	public void fillArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.FILL);
		rect.set(x, y, x + w, y + h);
		canvas.drawArc(rect, -start, -arc, true, paint);
	}

	public void drawArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.STROKE);
		rect.set(x + .5f, y + .5f, x + w + .5f, y + h + .5f);
		canvas.drawArc(rect, -start, -arc, false, paint);
	}

	/**
	 * Offset of the anchor point inside a box of the given size along one axis.
	 */
	private static int offset(int anchor, int size, int centre, int end) {
		return (anchor & centre) != 0 ? size / 2 : (anchor & end) != 0 ? size : 0;
	}

	/**
	 * Lenient anchors: no vertical bit means TOP, no horizontal bit means LEFT.
	 */
	public void drawString(String s, int x, int y, int anchor) {
		Paint p = font.getPaint();
		p.setColor(paint.getColor());
		int asc = -p.getFontMetricsInt().ascent;
		if ((anchor & BASELINE) == 0) {
			y += asc - offset(anchor, font.getHeight(), VCENTER, BOTTOM);
		}
		canvas.drawText(s, x - offset(anchor, font.stringWidth(s), HCENTER, RIGHT), y, p);
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
	}

	/**
	 * MIDP Sprite transforms 0..7; transforms 4..7 swap width and height. The anchor applies to the
	 * transformed box.
	 */
	public void drawRegion(Image src, int xSrc, int ySrc, int w, int h, int transform, int xDest, int yDest, int anchor) {
		// No checks here. MIDP throws IllegalArgumentException for a transform outside 0..7 or a
		// region outside the image, while this stub draws whatever of the region lies on the
		// bitmap.
		boolean swap = transform >= 4;
		int s1 = (transform & 2) != 0 ? -1 : 1, s2 = (transform & 1) != 0 ? -1 : 1;
		int dw = swap ? h : w, dh = swap ? w : h;
		int x = xDest - offset(anchor, dw, HCENTER, RIGHT), y = yDest - offset(anchor, dh, VCENTER, BOTTOM);
		if (swap) {
			matrix.setValues(new float[] { 0, s2, x + (s2 < 0 ? h : 0), s1, 0, y + (s1 < 0 ? w : 0), 0, 0, 1 });
		} else {
			matrix.setValues(new float[] { s1, 0, x + (s1 < 0 ? w : 0), 0, s2, y + (s2 < 0 ? h : 0), 0, 0, 1 });
		}
		canvas.save();
		canvas.concat(matrix);
		canvas.clipRect(0, 0, w, h);
		canvas.drawBitmap(src.getBitmap(), -xSrc, -ySrc, paint);
		canvas.restore();
	}
}
