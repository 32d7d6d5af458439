// Stand-in for the Facebook Android SDK (v1 API), which is not available here: no sign-in service can be reached,
// so authorize and dialog answer onCancel() unless a test called setSignInCompletes(true).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private static boolean completes;

	public Facebook(String appId) {
	}

	/** For tests only: makes authorize and dialog complete. */
	public static void setSignInCompletes(boolean complete) {
		completes = complete;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		answer(listener);
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		answer(listener);
	}

	/**
	 * Empty here; the SDK hands the sign-in result on to the listener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	private static void answer(DialogListener listener) {
		if (completes)
			listener.onComplete(new Bundle());
		else
			listener.onCancel();
	}
}
