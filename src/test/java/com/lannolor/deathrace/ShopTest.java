/*
 * Drives the shop, reached from the world map with DPAD_UP and a confirm, and checks part
 * purchases, token top-ups and the rankings' nickname dialog. Items are chosen by moving a cursor
 * a fixed number of rows down, so the row counts tie these tests to the order of the shop's rows.
 * The purchase and offer-point switches are static, so they are set inside try and reset in
 * finally. Two tests stop and restart the host to check that credits, parts and the nickname are
 * kept.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannolor.wrapper.WrapperController;
import com.tapjoy.TapjoyConnect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ShopTest {

	@Rule
	public GameHost host = new GameHost();

	/**
	 * Needs host.start() first. It fails if STATE_SHOP is not reached within 15 s.
	 */
	void toShop() throws Exception {
		host.toMap();
		host.script("key DPAD_UP\nkey DPAD_CENTER");
		assertTrue(host.waitForState(GameLogic.STATE_SHOP, 15000));
	}

	@Test
	public void partIsBoughtWithTokensKeptAndRefusedWithoutThem() throws Exception {
		host.start();
		toShop();
		Car car = host.main.gm._gt.getUserCars()[0];
		int credits = Shop.getCredits();
		// Index 2 of the parameters must rise with the engine level; the test checks only that it
		// grows.
		int speed = car.getParameters()[2];
		// engine level 1 for 50 tokens, then level 2 for 100, more than is left
		host.script("key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_CENTER");
		// Five downs and a confirm buy the engine's first level, so 50 tokens go and the part
		// level becomes 1.
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, car.getParts()[Car.PART_ENGINE]);
		assertTrue(car.getParameters()[2] > speed);
		// Two more confirms try the second level. Unchanged credits and part level show that the
		// refused buy charged nothing.
		host.script("key DPAD_CENTER\nkey DPAD_CENTER");
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, car.getParts()[Car.PART_ENGINE]);
		host.stop();

		host.start();
		host.toPortal();
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, host.main.gm._gt.getUserCars()[0].getParts()[Car.PART_ENGINE]);
	}

	/** A paid SMS adds its tariff's tokens, and offer points are spent into tokens. */
	@Test
	public void paidSmsAndOfferPointsAddTokens() throws Exception {
		host.start();
		toShop();
		int credits = Shop.getCredits();
		WrapperController.setPurchaseSucceeds(true);
		// Puts 30 offer points on hand. The row one below the SMS row spends them, and the assert
		// expects exactly 30 more tokens.
		TapjoyConnect.setTapPoints(30);
		try {
			// Seven downs reach the SMS row; the confirm starts the purchase and the answer
			// replies to its dialog.
			host.script("key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\n"
					+ "key DPAD_CENTER\nanswer 10");
			// The expected total is the starting credits plus the tokens of tariff 0. waitFor
			// polls for up to 10 s, and the assert after it reports any mismatch.
			int paid = credits + Shop.getTokensForTariff(Shop.getTariff(0));
			host.waitFor(() -> Shop.getCredits() == paid, 10000);
			assertEquals(paid, Shop.getCredits());
			host.script("key DPAD_DOWN\nkey DPAD_CENTER");
			assertEquals(paid + 30, Shop.getCredits());
		} finally {
			WrapperController.setPurchaseSucceeds(false);
			TapjoyConnect.setTapPoints(0);
		}
	}

	/** The rankings ask for a nickname until one is given, show it, and keep it through a restart. */
	@Test
	public void rankingsTakeAGivenNicknameAndKeepIt() throws Exception {
		// Nine downs and a confirm open the rankings from the shop's first row.
		String toRankings = "key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\n"
				+ "key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_CENTER";
		host.start();
		toShop();
		// The first answer gives no usable nickname, so the rankings stay open with the dialog
		// still showing; the second answer, with "Ace", closes it.
		host.script(toRankings + "\ntype - \nanswer 1");
		assertEquals(GameLogic.STATE_RANKINGS, host.main.gm.getGameState());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.script("type - Ace\nanswer 1");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(host.waitFor(() -> Rankings.getInstance()._namesTotal.contains("Ace"), 10000));
		host.stop();

		host.start();
		toShop();
		host.script(toRankings);
		assertEquals(GameLogic.STATE_RANKINGS, host.main.gm.getGameState());
		// After the restart no dialog shows, because the nickname was kept.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Rankings.getInstance()._namesTotal.contains("Ace"));
	}
}
