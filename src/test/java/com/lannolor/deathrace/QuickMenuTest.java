/*
 * Checks that the race's quick menu flips music, effects, auto-fire and the wheel's side, and that
 * all four keep their new values after the host is stopped and started again. Which track is
 * playing is read from the sound player's private "player" MediaPlayer through GameHost.field.
 * Robolectric's ShadowMediaPlayer then gives that player's state.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.lannolor.agave.ISound;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class QuickMenuTest {

	@Rule
	public GameHost host = new GameHost();

	/** Sound, effects, auto-fire and the wheel's side each change, and stay so after a restart. */
	@Test
	public void settingsChangeAndAreKept() throws Exception {
		host.start();
		host.toPortal();
		ISound music = host.main.gm.getSoundPlayer();
		// The menu's player is saved before the race, so its state can still be checked after the
		// race's player takes the field.
		MediaPlayer menuTrack = GameHost.field(music, "player");
		GameTemplate gt = host.toRace(GameTemplate.MODE_DEATHMATCH);
		// The field is read again on each poll, because the race puts a new MediaPlayer in it; the
		// poll gives up after 10 s.
		assertTrue("the race's music plays", host.waitFor(() -> {
			MediaPlayer track = GameHost.field(music, "player");
			return track != null && shadowOf(track).getState() == ShadowMediaPlayer.State.STARTED;
		}, 10000));
		// the race's track lets the menu's go, and turning the sound off stops it
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuTrack).getState());
		// This player is the race's track; turning the sound off must leave it not STARTED,
		// whether paused or stopped.
		MediaPlayer raceTrack = GameHost.field(music, "player");
		music.enable(false);
		assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(raceTrack).getState());
		// Sound is turned back on, so the quick menu's toggle starts from a known enabled state.
		music.enable(true);
		boolean autoFire = gt.isAutoFire();
		boolean wheelRight = gt.isWheelOnRightSide();
		assertTrue(host.main.gm.getSoundPlayer().isEnabled());
		assertTrue(GameLogic.getSFXPlayer().isEnabled());
		// MENU opens the quick menu and DPAD_RIGHT moves once. Each of the four passes below then
		// moves right and confirms, and the asserts expect all four settings flipped.
		host.quickMenu("MENU", "DPAD_RIGHT");
		for (int i = 0; i < 4; i++) {
			host.quickMenu("DPAD_RIGHT", "DPAD_CENTER");
		}
		assertFalse(host.main.gm.getSoundPlayer().isEnabled());
		assertFalse(GameLogic.getSFXPlayer().isEnabled());
		assertEquals(!autoFire, gt.isAutoFire());
		assertEquals(!wheelRight, gt.isWheelOnRightSide());
		host.stop();

		host.start();
		host.toPortal();
		assertFalse(host.main.gm.getSoundPlayer().isEnabled());
		assertFalse(GameLogic.getSFXPlayer().isEnabled());
		// After the restart the settings are read from the game's current _gt, since the earlier
		// gt belongs to the stopped run.
		assertEquals(!autoFire, host.main.gm._gt.isAutoFire());
		assertEquals(!wheelRight, host.main.gm._gt.isWheelOnRightSide());
	}
}
