package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lannolor.agave.system.AndroidData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class RaceTest {

	GameHost host = new GameHost();

	/** A time attack on the first track, after its tutorial, to the summary and back to the map. */
	@Test
	public void timeAttackRunsToTheSummaryAndBackToTheMap() throws Exception {
		host.start();
		GameTemplate gt = host.toTimeAttack();
		assertTrue(gt.isRaceStarted());
		assertTrue(host.waitFor(() -> !gt.canDisplayQuickMenu(), 60000));
		host.script("wait 1200\nkey DPAD_CENTER\nwait 1200\nkey DPAD_CENTER");
		assertTrue(host.waitFor(() -> gt.isLevelFinished(), 30000));
		host.script("key DPAD_CENTER\nwait 1500");
		assertEquals(GameLogic.STATE_MAP, host.main.gm.getGameState());
		assertEquals(1, gt.getRacesFinished());
		// and a second race from the map, without the tutorial
		host.script("key DPAD_CENTER\nwait 800\nkey DPAD_RIGHT\nwait 800\nkey DPAD_CENTER");
		assertTrue(host.waitFor(() -> gt.isRaceStarted(), 10000));
		host.stop();

		// the progress is kept through a restart
		host.start();
		assertTrue(host.waitFor(() -> host.main.gm.getGameState() == GameLogic.STATE_PORTAL, 10000));
		assertEquals(1, host.main.gm._gt.getRacesFinished());
		assertTrue(host.main.gm._gt.getTutorialsFinished()[0]);
		host.stop();
	}
}
