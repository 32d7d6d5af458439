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
		// The host rule stops the game thread after the test, even when an assertion fails.
		host.start();
		GameTemplate gt = host.toTimeAttack();
		assertTrue(gt.isRaceStarted());

		// the app's pause shows the quick menu over the paused race
		host.controller.pause();
		assertTrue(gt.isPaused());
		// The race runs again before the quick menu is used.
		host.controller.resume();

		int credits = Shop.getCredits();
		// the pit stop, then a turbo and a shield for 30 tokens each
		host.quickMenu("DPAD_RIGHT", "DPAD_CENTER");
		host.script("key DPAD_CENTER\nkey DPAD_CENTER\nkey DPAD_DOWN\nkey DPAD_CENTER\nkey DPAD_CENTER");
		// Two items at 30 tokens each: 60.
		assertEquals(credits - 60, Shop.getCredits());
		// extra time for 60 is more than is left: the question, then an SMS that comes back unpaid
		host.script("key DPAD_DOWN\nkey DPAD_DOWN\nkey DPAD_CENTER\nkey DPAD_CENTER\nanswer 10");
		// _message is set once the SMS answer comes back.
		assertTrue(host.waitFor(() -> host.main.gm._message != null, 10000));
		// The unpaid SMS leaves the credits as they were.
		assertEquals(credits - 60, Shop.getCredits());
		// BACK closes the unpaid message, then the question, then leaves for the race
		host.script("key BACK\nkey BACK\nkey BACK");
		// After the third BACK the race runs again.
		assertFalse(gt.isPaused());
	}
}
