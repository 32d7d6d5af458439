// Stand-in for the Facebook Android SDK (v1 API), which is not available here: an error reported by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
