// Stand-in for the Tapjoy SDK, which is not available here: answer to TapjoyConnect.spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);

	void getSpendPointsResponseFailed(String error);
}
