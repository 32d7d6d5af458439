// Stand-in for the Tapjoy SDK, which is not available here: answer to TapjoyConnect.getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
