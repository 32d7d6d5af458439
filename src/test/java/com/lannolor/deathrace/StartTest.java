/*
 * Checks the start flow: the loading state, then the portal menu and its views, then the world map
 * with its locked second track, and back to the portal with BACK. A second test checks that, with
 * the ringer silent, a pause and resume asks about the sound. Views are read through Main's static
 * fields, and moves are keys sent as script lines.
 */
package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.Button;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartTest {

	@Rule
	public GameHost host = new GameHost();

	@Test
	public void loadsThenPortalMenuThenWorldMapAndBack() throws Exception {
		host.start();
		// STATE_LOADING must be reached within 10 s of the start, before the portal.
		assertTrue(host.waitForState(GameLogic.STATE_LOADING, 10000));
		host.toPortal();
		assertEquals(View.VISIBLE, Main.playButton.getVisibility());
		assertEquals("Social", ((Button) host.main.findViewById(R.id.main_menu_button_5)).getText().toString());

		host.toMap();
		assertEquals(View.INVISIBLE, Main.mainMenuLayout.getVisibility());

		// the second track is locked: confirming it says so and opens no race-type menu
		host.script("key DPAD_RIGHT");
		// DPAD_RIGHT moves the selection from location 1 to 2, and waitForMap lets the map settle
		// before its state is read.
		host.waitForMap();
		WorldMap map = host.worldMap();
		assertEquals(2, map.getSelectedLocation());
		host.script("key DPAD_CENTER");
		// Confirming the locked track shows the unlock message instead of the race types. A second
		// confirm returns to SELECT_TRACK with location 1, the first track open.
		assertEquals(WorldMap.UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL, map.getSelState());
		host.script("key DPAD_CENTER");
		assertEquals(WorldMap.SELECT_TRACK, map.getSelState());
		assertEquals(1, map.getSelectedLocation());

		// BACK on the map returns to the portal state and shows the main menu layout again.
		host.script("key BACK");
		assertEquals(GameLogic.STATE_PORTAL, host.main.gm.getGameState());
		assertEquals(View.VISIBLE, Main.mainMenuLayout.getVisibility());
	}

	/** With the ringer silent, a resume asks whether to turn the sound off; yes turns music and effects off. */
	@Test
	public void silentRingerAsksOnResumeAndYesTurnsSoundOff() throws Exception {
		host.start();
		host.toPortal();
		((AudioManager) host.main.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The pause and resume come after the ringer is set to silent; "answer 1" is the yes, and
		// both players must end up disabled.
		host.script("pause\nresume");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.script("answer 1");
		assertFalse(host.main.gm.getSoundPlayer().isEnabled());
		assertFalse(GameLogic.getSFXPlayer().isEnabled());
	}
}
