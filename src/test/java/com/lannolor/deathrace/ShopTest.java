package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class ShopTest {

	GameHost host = new GameHost();

	@Test
	public void partIsBoughtWithTokensKeptAndRefusedWithoutThem() throws Exception {
		host.start();
		host.script("wait 5000\nclick play_button\nwait 1500\nkey DPAD_CENTER\nwait 300\nkey DPAD_UP\nwait 1500\nkey DPAD_CENTER");
		assertTrue(host.waitFor(() -> host.main.gm.getGameState() == GameLogic.STATE_SHOP, 3000));
		Car car = host.main.gm._gt.getUserCars()[0];
		int credits = Shop.getCredits();
		int speed = car.getParameters()[2];
		// engine level 1 for 50 tokens, then level 2 for 100, more than is left
		host.script("key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_CENTER\nwait 200");
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, car.getParts()[Car.PART_ENGINE]);
		assertTrue(car.getParameters()[2] > speed);
		host.script("key DPAD_CENTER\nwait 200\nkey DPAD_CENTER\nwait 200");
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, car.getParts()[Car.PART_ENGINE]);
		host.stop();

		host.start();
		assertTrue(host.waitFor(() -> host.main.gm.getGameState() == GameLogic.STATE_PORTAL, 10000));
		assertEquals(credits - 50, Shop.getCredits());
		assertEquals(1, host.main.gm._gt.getUserCars()[0].getParts()[Car.PART_ENGINE]);
		host.stop();
	}
}
