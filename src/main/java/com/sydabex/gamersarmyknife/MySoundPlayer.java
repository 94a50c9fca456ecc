package com.sydabex.gamersarmyknife;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Plays short raw sounds through a SoundPool, looked up by their raw resource id.
 */
public class MySoundPlayer {
	Context context;
	SoundPool soundpool;
	/**
	 * Raw resource id to SoundPool sound id.
	 */
	SparseIntArray sounds = new SparseIntArray();

	/**
	 * @param aOverlapping true lets several sounds play at once (impacts, ticks), false keeps
	 *        one at a time.
	 */
	@SuppressWarnings("deprecation")
	public MySoundPlayer(Context aContext, boolean aOverlapping) {
		context = aContext;
		soundpool = new SoundPool(aOverlapping ? 8 : 1, AudioManager.STREAM_MUSIC, 0);
	}

	public void addSound(int aRawId) {
		sounds.put(aRawId, soundpool.load(context, aRawId, 1));
	}

	/**
	 * A volume above 1 plays at full volume.
	 */
	public void play(int aRawId, float aVolume) {
		float volume = Math.max(0.0f, Math.min(1.0f, aVolume));
		soundpool.play(sounds.get(aRawId), volume, volume, 1, 0, 1.0f);
	}
}
