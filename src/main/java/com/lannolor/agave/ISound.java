/*
 * Declares the operations of a sound component. It is set up by init with an array of URL strings,
 * a reader and a volume, and is then switched by index and repeat count, paused, resumed,
 * volume-adjusted or fed note arrays.
 */
package com.lannolor.agave;

import com.lannolor.agave.system.sound.ISoundListener;

public interface ISound {

	public final static int LOOP_INDEFINITELY = -1;

	public final static int NO_AUDIO = -1;

	public void init(String[] URLs, IReader reader, int volume);

	public void enable(boolean enable);

	public void pause();

	public void resume();

	public boolean isEnabled();

	public void setVolume(int percentage);

	public float getMusicVolume();

	public void change(int index, int times, boolean secondPlay);

	public int getCurrAudio();

	public void buffer(int[] notes);

	public void setBuffering(boolean isBuffering);

	public void setListener(ISoundListener listener);
}
