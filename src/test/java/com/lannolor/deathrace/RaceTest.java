package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lannolor.agave.menu.Cell;
import com.lannolor.agave.system.AndroidData;
import com.lannolor.agave.utils.Vector;
import com.lannolor.deathrace.menu.IconContainer;
import com.lannolor.deathrace.stage.PowerUp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class RaceTest {

	@Rule
	public GameHost host = new GameHost();

	/** A time attack on the first track, after its tutorial, to the summary and back to the map. */
	@Test
	public void timeAttackRunsToTheSummaryAndBackToTheMap() throws Exception {
		host.start();
		// a tap on OK, bottom left, as the tutorial reaches its last step leaves the player there for the race
		host.atTutorialEnd = "tap 10 790";
		GameTemplate gt = host.toTimeAttack();
		// The race counts as over once the quick menu can no longer be shown; 90 s leaves time for
		// the tutorial as well.
		assertTrue(host.waitFor(() -> !gt.canDisplayQuickMenu(), 90000));
		host.toSummaryEnd(gt);
		host.script("key DPAD_CENTER");
		assertTrue(host.waitForState(GameLogic.STATE_MAP, 10000));
		assertEquals(1, gt.getRacesFinished());
		// the best time attack on the first track is the best time attack of all
		Rankings rankings = Rankings.getInstance();
		assertTrue(rankings.getHighscoreForEventOnTrack(0, GameTemplate.MODE_TIMEATTACK) > 0);
		assertEquals(rankings.getHighscoreForEventOnTrack(0, GameTemplate.MODE_TIMEATTACK), rankings.getHighscoreForEvent(GameTemplate.MODE_TIMEATTACK));
		// and a second race from the map, without the tutorial
		host.raceFromMap(GameTemplate.MODE_TIMEATTACK);
		// atTutorialEnd is no longer needed here, since the tutorial is done.
		assertTrue(host.waitFor(() -> gt.isRaceStarted(), 30000));
		host.stop();

		// the progress is kept through a restart
		host.start();
		host.toPortal();
		// This is a new game after the restart, so its own _gt is read rather than gt.
		assertEquals(1, host.main.gm._gt.getRacesFinished());
		assertTrue(host.main.gm._gt.getTutorialsFinished()[0]);
	}

	/** A race of type race on the first track, steered round its three laps, to the summary and the map. */
	@Test
	public void raceIsDrivenToItsFinishAndItsTokensAreAdded() throws Exception {
		host.start();
		GameTemplate gt = host.toRace(GameTemplate.MODE_RACE);
		assertTrue(host.waitFor(() -> gt.isRaceStarted(), 30000));
		// Credits are read after the start, so only the race's tokens change them.
		int credits = Shop.getCredits();
		// steering right now and then, counted in the game's frames, keeps the car on the first track's loop
		for (long end = System.currentTimeMillis() + 300000; gt.isRaceStarted() && System.currentTimeMillis() < end;) {
			host.script("keydown DPAD_RIGHT");
			host.waitFrames(3);
			host.script("keyup DPAD_RIGHT");
			host.waitFrames(5);
		}
		assertFalse(gt.canDisplayQuickMenu());
		host.toSummaryEnd(gt);
		// a loss on the first track gives 5 tokens, a win 20
		assertEquals(credits + (gt.didPlayerWin() ? 20 : 5), Shop.getCredits());
		host.script("key DPAD_CENTER");
		assertTrue(host.waitForState(GameLogic.STATE_MAP, 10000));
		assertEquals(1, gt.getRacesFinished());
	}

	/**
	 * With time attack and race won on the first track, a deathmatch won there with the nuke bought at
	 * the pit stop before the start completes the track, and the map opens the second one.
	 */
	@Test
	public void deathmatchWinCompletesTheTrackAndUnlocksTheNext() throws Exception {
		host.start();
		host.toPortal();
		int[] types = new int[15];
		// 2 | 4 = 6 marks time attack and race as won on the first track, leaving only the
		// deathmatch to complete it.
		types[0] = 2 | 4;
		host.main.gm._gt.setTypesCompleted(types);
		GameTemplate gt = host.toRace(GameTemplate.MODE_DEATHMATCH);
		// Read before the pit stop, so the nuke's price of 50 shows in the difference.
		int credits = Shop.getCredits();
		// before the start: the pit stop, its second page, the nuke and its message, back to the race
		host.quickMenu("MENU", "DPAD_RIGHT", "DPAD_CENTER");
		host.script("key DPAD_RIGHT\nkey DPAD_CENTER\nkey DPAD_CENTER\nkey BACK");
		// BACK must leave the game unpaused, or the race would never reach its end.
		assertFalse(gt.isPaused());
		assertEquals(credits - 50, Shop.getCredits());
		assertTrue(host.waitFor(() -> !gt.canDisplayQuickMenu(), 60000));
		assertTrue(gt.didPlayerWin());
		host.toSummaryEnd(gt);
		host.script("key DPAD_CENTER");
		assertTrue(host.waitForState(GameLogic.STATE_MAP, 10000));
		assertTrue(gt.getTracksCompleted()[0]);
		// Each key waits until the map is ready again.
		host.waitForMap();
		host.script("key DPAD_RIGHT");
		host.waitForMap();
		host.script("key DPAD_CENTER");
		// Locations count from 1, so 2 is the second track; now unlocked, confirming it opens the
		// race-type menu.
		assertEquals(2, host.worldMap().getSelectedLocation());
		assertEquals(WorldMap.SELECT_RACETYPE, host.worldMap().getSelState());
		// a tap on the race type selected chooses it, as the centre key does
		IconContainer raceTypes = GameHost.field(host.worldMap(), "_iconMenu");
		assertTrue(host.waitFor(raceTypes::canChangeMenu, 10000));
		Cell icon = raceTypes.getRowAt(raceTypes.getSelectedIndex()).getCellAt(0);
		// The tap aims at the centre of the selected row's first cell.
		host.script("tap " + (icon.getX() + icon.getWidth() / 2) + " " + (icon.getY() + icon.getHeight() / 2));
		assertTrue(host.waitForState(GameLogic.STATE_RACE, 30000));
	}

	/** A nuke that an opponent collects blows up the player's car too, but counts no kill for it, nor for a car already exploding. */
	@Test
	public void opponentsNukeCountsNoKillForThePlayerNorAnExplodingCar() throws Exception {
		host.start();
		GameTemplate gt = host.toRace(GameTemplate.MODE_DEATHMATCH);
		assertTrue(host.waitFor(() -> gt.isRaceStarted(), 30000));
		// The cars are changed and checked while this test holds the surface holder's lock.
		synchronized (host.view.getHolder()) {
			Vector cars = GameHost.field(gt, "_cars");
			int toKill = GameHost.field(gt, "_opponentsToKill");
			// Index 0 is the player and 1 collects the nuke, so every other car is already
			// exploding when the nuke goes off.
			for (int i = 2; i < cars.size(); i++) {
				((Car) cars.elementAt(i)).explode();
			}
			PowerUp nuke = new PowerUp(0, 0, 10, PowerUp.POWERUP_NUKE, PowerUp.SIZE_SMALL, GameLogic.loadSprite(Resources.EXLPO));
			gt.handlePowerup(nuke, (Car) cars.elementAt(1));
			assertTrue(((Car) cars.elementAt(0)).isExploding());
			assertEquals(toKill, (int) GameHost.field(gt, "_opponentsToKill"));
		}
	}
}
