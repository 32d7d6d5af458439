/*
 * Loads every track of the three regions into one Stage and checks its cars, paths, checkpoints
 * and surfaces. A second test checks a power-up's type, the frames of an FX and a box collision.
 * Both tests first set Main.context and Main.resources from Robolectric's application and force
 * GameLogic's class to initialise, so sprites can be loaded. The first test sends System.err to a
 * buffer, because a failed load shows up only there, and it restores the stream in finally.
 */
package com.lannolor.deathrace.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lannolor.agave.Main;
import com.lannolor.agave.ui.Sprite;
import com.lannolor.deathrace.Car;
import com.lannolor.deathrace.GameLogic;
import com.lannolor.deathrace.GameTemplate;
import com.lannolor.deathrace.GameTestRunner;
import com.lannolor.deathrace.Resources;
import com.lannolor.physics2d.Engine;
import com.lannolor.physics2d.Point2D;
import com.lannolor.physics2d.Vector2D;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(GameTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StageTest {

	/**
	 * One row per region, 1 to 3, with five track names each; the loop reads row region - 1.
	 */
	private static final String[][] TRACKS = {
		{ "grass_track1", "grass_track2", "grass_track4", "grass_track5", "grass_track7" },
		{ "desert_track1", "desert_track2", "desert_track3", "desert_track4", "desert_track6" },
		{ "snow_track1", "snow_track2", "snow_track3", "snow_track4", "snow_track5" } };

	/** Loads every track as GameLogic.loadRace does; readStage swallows its errors, so stderr must stay empty. */
	@Test
	public void loadsEveryTrack() throws Exception {
		Main.context = RuntimeEnvironment.getApplication();
		Main.resources = Main.context.getResources();
		Class.forName(GameLogic.class.getName());	// its static block sets the image table
		// Three rows of AI data, one per opponent; with the player's car, four cars are expected
		// on each track.
		byte[][] ai = { { 5, 20, 30, 27, 30, 100 }, { 5, 20, 35, 30, 30, 100 }, { 5, 20, 25, 33, 30, 100 } };
		// One Stage serves all fifteen loads. Its roads and checkpoint graphics are read once,
		// before the loop.
		Stage stage = new Stage(null);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes every write reach the buffer before the empty-log assert runs.
		System.setErr(new PrintStream(log, true));
		try {
			stage.readRoads(new byte[] { 1, 2, 3, 5, 6, 7, 8 });
			stage.getCheckpoints().loadGraphics();
			// A fresh car is prepared for each track and handed to loadStage, which must place
			// that same object first among the cars.
			for (int region = 1; region <= 3; region++)
				for (int i = 0; i < 5; i++) {
					String name = TRACKS[region - 1][i];
					Car car = new Car((byte) 38, 0, 24, 46, 76, null);
					car.init(new byte[] { 20, 0, 55, 30, 20, 20 });
					car.install(0, 0);
					car.loadGraphics(18);
					stage.loadStage(name, region, car, ai, new byte[] { 11, 16, 19, 28, 105 }, 3);
					// The track's name is the assert message, so a failure names the track; any
					// output on stderr fails the load.
					assertEquals(name, "", log.toString());
					assertEquals(name, 4, stage.getCars().size());
					assertSame(name, car, stage.getCars().firstElement());
					assertEquals(name, 1, stage.getPaths().length);
					assertNotNull(name, stage.getCheckpoints().getTileUnderStart());
					// Every car, the player's and the three AI cars, must start on a road tile.
					for (int c = 0; c < 4; c++)
						assertEquals(name, Surface.TYPE_ROAD, stage.getSurface(((Car) stage.getCars().elementAt(c)).getCenter()).getType());
					// The surface at 20,20 has the type region + 1, so 2 on the grass tracks and 4
					// on the snow tracks.
					assertEquals(name, region + 1, stage.getSurface(new Point2D(20L, 20L)).getType());
				}
			// an AI car is counted at its next checkpoint within twice the checkpoint's reach
			Checkpoints checkpoints = stage.getCheckpoints();
			// This runs on the last track loaded, snow_track5.
			Car aiCar = (Car) stage.getAICars().firstElement();
			checkpoints.init(GameTemplate.MODE_RACE, (Car) stage.getCars().firstElement(), stage.getAICars());
			Checkpoint next = checkpoints.getTileUnderNextChkpt(aiCar).getCheckpoint();
			Vector2D reach = next.getVector();
			// Puts the car 1.5 times the checkpoint's vector back from its centre, facing along
			// it: within twice the reach. For example, a reach of 10,0 places the car 15 units
			// before the centre.
			aiCar.place(next.getCenter().getX() - reach.getX() * 3 / 2, next.getCenter().getY() - reach.getY() * 3 / 2, reach.getAngle());
			// A single think must count the crossing.
			checkpoints.think();
			assertEquals(1, checkpoints.getCrossedCheckpoints(aiCar));
		} finally {
			// Restores stderr even when an assert has failed.
			System.setErr(err);
		}
	}

	/**
	 * A power up id gives its own size, an effect shows every frame before it loops, and a box is
	 * met where its collision offset puts it.
	 */
	@Test
	public void objectsFollowTheirData() throws Exception {
		Main.context = RuntimeEnvironment.getApplication();
		Main.resources = Main.context.getResources();
		Class.forName(GameLogic.class.getName());
		// Id 9 must give a bonus of small size.
		int[] bonus = PowerUp.getObjectType((byte) 9);
		assertEquals(PowerUp.POWERUP_BONUS, bonus[0]);
		assertEquals(PowerUp.SIZE_SMALL, bonus[1]);

		Sprite explosion = GameLogic.loadSprite(Resources.EXLPO);
		FX fx = new FX(explosion, 1, 1, 1);
		fx.activate();
		int last = 0;
		// Runs think until the effect ends, keeping the highest frame seen; that frame must be the
		// last index of the sprite's frame sequence.
		while (fx.isActive()) {
			fx.think();
			last = Math.max(last, fx.getFrame());
		}
		assertEquals(explosion.getFrameSequenceLength() - 1, last);

		// The first box sits at 100,100 with 0 and 60 where the second has 0 and 0. The second box
		// is placed 60 lower, at 100,160, so areCloseA passes only if the offset moves the first
		// box's shape there.
		SolidBox box = new SolidBox(100, 100, SolidBox.ROCK1, 0, 60, 20, 20, 0, GameLogic.loadSprite(Resources.EXLPO));
		SolidBox near = new SolidBox(100, 160, SolidBox.ROCK1, 0, 0, 20, 20, 0, GameLogic.loadSprite(Resources.EXLPO));
		assertTrue(Engine.getInstance(Engine.COLLISION_OOBB_OOBB).areCloseA(near, box));
	}
}
