/*
 * Holds one preloaded sound in its own SoundPool, limited to one stream. play replays it once, at
 * full volume on both channels and at normal rate.
 */
package telrafen.yuzbironline;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/** A short sound from a raw resource. */
public class AudioClip {

	final SoundPool pool;
	final int sound;

	public AudioClip(Context c, int rawId) {
		pool = new SoundPool.Builder().setMaxStreams(1)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
		sound = pool.load(c, rawId, 1);
	}

	public void play() {
		pool.play(sound, 1, 1, 1, 0, 1);
	}
}
