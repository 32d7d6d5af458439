// Stands in for the MIDP class javax.microedition.io.ConnectionNotFoundException on Android.
package javax.microedition.io;

import java.io.IOException;

public class ConnectionNotFoundException extends IOException {

	public ConnectionNotFoundException() {
	}

	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
