package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the Samsung handset's audio clip API. It checks that the clip resource exists
 * but plays nothing: play prints one line naming the clip, so a run shows which sound was chosen.
 */
public class AudioClip {

	private final String name;

	public static boolean isSupported() {
		return true;
	}

	public AudioClip(int type, String name) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no clip " + name);
		}
		in.close();
		this.name = name;
	}

	public void play(int loop, int volume) {
		System.out.println("AudioClip play " + name + " loop " + loop + " volume " + volume);
	}

	public void stop() {
	}
}
