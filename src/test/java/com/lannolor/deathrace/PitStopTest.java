package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class PitStopTest {

	@Rule
	public GameHost host = new GameHost();

	@Test
	public void workshopSellsWhatTheTokensPayAndNoSmsPays() throws Exception {
		host.start();
		GameTemplate gt = host.toTimeAttack();
		assertTrue(gt.isRaceStarted());

		// the app's pause shows the quick menu over the paused race
		host.controller.pause();
		host.script("wait 300");
		assertTrue(gt.isPaused());
		host.controller.resume();

		int credits = Shop.getCredits();
		// the pit stop, then a turbo and a shield for 30 tokens each
		host.script("key DPAD_RIGHT\nwait 800\nkey DPAD_CENTER\nwait 500\nkey DPAD_CENTER\nwait 300\nkey DPAD_CENTER\nwait 300\n"
				+ "key DPAD_DOWN\nwait 200\nkey DPAD_CENTER\nwait 300\nkey DPAD_CENTER\nwait 300");
		assertEquals(credits - 60, Shop.getCredits());
		// extra time for 60 is more than is left: the question, then an SMS that comes back unpaid
		host.script("key DPAD_DOWN\nwait 200\nkey DPAD_DOWN\nwait 200\nkey DPAD_CENTER\nwait 300\n"
				+ "key DPAD_CENTER\nwait 300\nanswer 10\nwait 300");
		assertEquals(credits - 60, Shop.getCredits());
		// BACK closes the question, BACK again leaves for the race
		host.script("key BACK\nwait 300\nkey BACK\nwait 300\nkey BACK\nwait 300");
		assertFalse(gt.isPaused());
	}
}
