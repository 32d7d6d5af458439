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
		assertTrue(host.waitForState(GameLogic.STATE_LOADING, 3000));
		assertTrue(host.waitFor(() -> Main.mainMenuLayout.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, Main.playButton.getVisibility());
		assertEquals("Social", ((Button) host.main.findViewById(R.id.main_menu_button_5)).getText().toString());

		host.script("click play_button");
		assertTrue(host.waitForState(GameLogic.STATE_MAP, 10000));
		assertEquals(View.INVISIBLE, Main.mainMenuLayout.getVisibility());

		// the second track is locked: confirming it says so and opens no race-type menu
		host.script("wait 1500\nkey DPAD_CENTER\nwait 300\nkey DPAD_RIGHT\nwait 1000");
		WorldMap map = host.worldMap();
		assertEquals(2, map.getSelectedLocation());
		host.script("key DPAD_CENTER\nwait 300");
		assertEquals(WorldMap.UNLOCK_MSG_CHANGE_TO_FIRST_AVAIL, map.getSelState());
		host.script("key DPAD_CENTER\nwait 1000");
		assertEquals(WorldMap.SELECT_TRACK, map.getSelState());
		assertEquals(1, map.getSelectedLocation());

		host.script("key BACK\nwait 1000");
		assertEquals(GameLogic.STATE_PORTAL, host.main.gm.getGameState());
		assertEquals(View.VISIBLE, Main.mainMenuLayout.getVisibility());
	}

	/** With the ringer silent, a resume asks whether to turn the sound off; yes turns music and effects off. */
	@Test
	public void silentRingerAsksOnResumeAndYesTurnsSoundOff() throws Exception {
		host.start();
		assertTrue(host.waitForState(GameLogic.STATE_PORTAL, 10000));
		((AudioManager) host.main.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		host.script("pause\nresume");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.script("answer 1\nwait 300");
		assertFalse(host.main.gm.getSoundPlayer().isEnabled());
		assertFalse(GameLogic.getSFXPlayer().isEnabled());
	}
}
