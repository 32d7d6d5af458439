// Stand-in for the Tapjoy SDK, which is not available here: answer to an award of points (never requested by the game).
package com.tapjoy;

public interface TapjoyAwardPointsNotifier {
	void getAwardPointsResponse(String currencyName, int pointTotal);

	void getAwardPointsResponseFailed(String error);
}
