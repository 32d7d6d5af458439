package com.lannolor.agave.system.sound;

import android.media.AudioManager;
import android.media.SoundPool;

import com.lannolor.agave.Main;

/**
 * Short sound effects. Every named file is loaded into a SoundPool up front; play(index) starts
 * fileNames[index] once. Nothing plays until enable(true), and the volume is 0 until setVolume.
 */
public class SFXModule {
	private boolean audio;
	private SoundPool pool;
	private int[] soundIds;
	private float volume;

	public SFXModule(String[] fileNames) {
		// Up to 4 effects sound at once, on the music stream.
		pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[fileNames.length];
		// Null entries keep sound id 0, which SoundPool never plays.
		for (int i = 0; i < fileNames.length; i++) {
			if (fileNames[i] != null)
				soundIds[i] = pool.load(Main.context, Main.getResId(fileNames[i]), 1);
		}
	}

	public void play(int index) {
		if (audio)
			pool.play(soundIds[index], volume, volume, 1, 0, 1.0F);
	}

	public boolean isEnabled() {
		return audio;
	}

	public void enable(boolean value) {
		this.audio = value;
	}

	public void setVolume(int percent) {
		// 50 gives 0.5 on both channels; SoundPool takes 0.0 to 1.0.
		volume = percent / 100.0F;
	}
}
