// Stand-in for the Tapjoy SDK (offer wall and virtual currency), which is not available here: no offer wall,
// and a point balance that starts at 0 and that only a test changes (setTapPoints).
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	private static final TapjoyConnect instance = new TapjoyConnect();

	private static int balance;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	/** For tests only. */
	public static void setTapPoints(int points) {
		balance = points;
	}

	/**
	 * Empty here, unlike Tapjoy's, which opens the offer wall.
	 */
	public void showOffers() {
	}

	public void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints("points", balance);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		if (amount < 0 || amount > balance) {
			notifier.getSpendPointsResponseFailed("not enough points");
			return;
		}
		balance -= amount;
		notifier.getSpendPointsResponse("points", balance);
	}
}
