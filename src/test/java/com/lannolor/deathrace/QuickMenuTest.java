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
public class QuickMenuTest {

	@Rule
	public GameHost host = new GameHost();

	/** Sound, effects, auto-fire and the wheel's side each change, and stay so after a restart. */
	@Test
	public void settingsChangeAndAreKept() throws Exception {
		host.start();
		GameTemplate gt = host.toRace(GameTemplate.MODE_DEATHMATCH);
		boolean autoFire = gt.isAutoFire();
		boolean wheelRight = gt.isWheelOnRightSide();
		assertTrue(host.main.gm.getSoundPlayer().isEnabled());
		assertTrue(GameLogic.getSFXPlayer().isEnabled());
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
		assertEquals(!autoFire, host.main.gm._gt.isAutoFire());
		assertEquals(!wheelRight, host.main.gm._gt.isWheelOnRightSide());
	}
}
