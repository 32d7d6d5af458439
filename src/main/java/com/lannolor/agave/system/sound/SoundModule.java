/*
 * Plays one audio track at a time through a MediaPlayer, resolving the resource from the file name
 * at the requested index. change stops and releases any current player before creating the next
 * one, and enable(false) also stops playback. Playback volume combines the percentage from
 * setVolume with the device's music stream level.
 */
package com.lannolor.agave.system.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lannolor.agave.IReader;
import com.lannolor.agave.ISound;
import com.lannolor.agave.Main;

public class SoundModule implements ISound {
	private boolean audio;
	private int currAudio;
	private String[] fileNames;
	private float musicVolume;
	private MediaPlayer player;
	private int params;
	private float volumePercent;

	public SoundModule(String[] fileNames, int params) {
		this.fileNames = fileNames;
		this.params = params;
	}

	@Override
	public void buffer(int[] audioIndices) {

	}

	@Override
	public void change(int audioId, int loop, boolean repeat) {
		stop(true);
		play(audioId, loop);
	}

	private void play(int id, int loop) {
		// The id is recorded before the enabled check, so getCurrAudio reports the requested track
		// even when nothing plays.
		currAudio = id;
		if (!audio || id == NO_AUDIO)
			return;
		int audioId = Main.getResId(fileNames[id]);
		player = MediaPlayer.create(Main.context, audioId);
		AudioManager mgr = (AudioManager) Main.context
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Silencio o vibración: sin volumen
		if (mgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT || mgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			streamVolumeCurrent = 0;
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: stream level 5 of 15 gives 0.333; with volumePercent 60 that becomes 0.2.
		// volumePercent stays 0 until setVolume is called, which gives silence.
		float volume = streamVolumeCurrent / streamVolumeMax;
		volume = Math.min(0.99F, volumePercent * volume / 100.0F);
		musicVolume = volume;
		player.setVolume(volume, volume);
		// Only LOOP_INDEFINITELY loops; any other loop value plays once.
		player.setLooping(loop == LOOP_INDEFINITELY);
		player.start();

	}

	private void stop(boolean userStop) {
		if (player != null) {
			player.stop();
			player.release();
			// Nulling after release lets a later stop or change skip the released player.
			player = null;
		}
	}

	@Override
	public void enable(boolean value) {
		this.audio = value;
		if (!value)
			stop(true);
	}

	@Override
	public int getCurrAudio() {
		return currAudio;
	}

	@Override
	public void init(String[] fileNames, IReader reader, int params) {
		this.fileNames = fileNames;
		this.params = params;

	}

	@Override
	public boolean isEnabled() {
		return audio;
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void setBuffering(boolean buffering) {

	}

	@Override
	public void setListener(ISoundListener listener) {

	}

	@Override
	public void setVolume(int volume) {
		volumePercent = volume;
	}
	@Override
	public float getMusicVolume(){
		return musicVolume;
	}
}
