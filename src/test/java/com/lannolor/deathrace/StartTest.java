package com.lannolor.deathrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class StartTest {

	GameHost host = new GameHost();

	@Test
	public void loadsThenPortalMenuThenWorldMapAndBack() throws Exception {
		host.start();
		assertTrue(host.waitFor(() -> host.main.gm.getGameState() == GameLogic.STATE_LOADING, 3000));
		assertTrue(host.waitFor(() -> Main.mainMenuLayout.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.VISIBLE, Main.playButton.getVisibility());
		assertEquals("Social", ((Button) host.main.findViewById(R.id.main_menu_button_5)).getText().toString());

		host.script("click play_button\nwait 1500");
		assertEquals(GameLogic.STATE_MAP, host.main.gm.getGameState());
		assertEquals(View.INVISIBLE, Main.mainMenuLayout.getVisibility());

		host.script("key DPAD_CENTER\nwait 300\nkey BACK\nwait 1000");
		assertEquals(GameLogic.STATE_PORTAL, host.main.gm.getGameState());
		assertEquals(View.VISIBLE, Main.mainMenuLayout.getVisibility());
		host.stop();
	}
}
