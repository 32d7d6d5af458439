// Stand-in for the Facebook Android SDK (v1 API), which is not available here: an error of the sign-in or feed dialog.
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
