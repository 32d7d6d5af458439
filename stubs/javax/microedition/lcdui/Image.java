// Stands in for the MIDP class javax.microedition.lcdui.Image on Android, over an android.graphics.Bitmap.
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {

	private final Bitmap bitmap;

	/**
	 * MIDP's Image has no public constructor, but this stub wraps any Bitmap passed in directly.
	 */
	public Image(Bitmap b) {
		bitmap = b;
	}

	public static Image createImage(InputStream in) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inScaled = false;
		Bitmap b = BitmapFactory.decodeStream(in, null, o);
		if (b == null) {
			throw new IOException("cannot decode image");
		}
		return new Image(b);
	}

	public static Image createImage(byte[] data, int off, int len) {
		Bitmap b = BitmapFactory.decodeByteArray(data, off, len);
		if (b == null) {
			throw new IllegalArgumentException("cannot decode image");
		}
		return new Image(b);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
