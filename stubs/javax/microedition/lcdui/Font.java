// Stands in for the MIDP class javax.microedition.lcdui.Font on Android, over an android.graphics.Paint.
package javax.microedition.lcdui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {

	public static final int FACE_SYSTEM = 0, FACE_MONOSPACE = 32, FACE_PROPORTIONAL = 64;

	public static final int STYLE_PLAIN = 0, STYLE_BOLD = 1, STYLE_ITALIC = 2, STYLE_UNDERLINED = 4;

	public static final int SIZE_SMALL = 8, SIZE_MEDIUM = 0, SIZE_LARGE = 16;

	private static Font defaultFont;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Font(int face, int style, int size) {
		Typeface tf = face == FACE_MONOSPACE ? Typeface.MONOSPACE : face == FACE_PROPORTIONAL ? Typeface.SANS_SERIF : Typeface.DEFAULT;
		// MIDP bold and italic bits equal Typeface.BOLD and Typeface.ITALIC
		paint.setTypeface(Typeface.create(tf, style & 3));
		paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
		paint.setTextSize(Resources.getSystem().getDisplayMetrics().scaledDensity * (size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 18 : 15));
	}

	public static Font getDefaultFont() {
		if (defaultFont == null) {
			defaultFont = new Font(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
		}
		return defaultFont;
	}

	/**
	 * Unlike MIDP's getFont, which throws IllegalArgumentException for an illegal face, style or
	 * size, this stub checks nothing: an unknown face falls back to the default typeface and an
	 * unknown size to medium.
	 */
	public static Font getFont(int face, int style, int size) {
		return new Font(face, style, size);
	}

	/**
	 * Height of the text box; Graphics.drawString puts the baseline at top - getFontMetricsInt().ascent.
	 */
	public int getHeight() {
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		return fm.descent - fm.ascent;
	}

	public int stringWidth(String s) {
		return Math.round(paint.measureText(s));
	}

	public int charWidth(char c) {
		return stringWidth(String.valueOf(c));
	}

	public Paint getPaint() {
		return paint;
	}
}
