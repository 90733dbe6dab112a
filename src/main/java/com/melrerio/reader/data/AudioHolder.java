/*
 * Declares the two calls that let a stream read and replace the playback track.
 */
package com.melrerio.reader.data;

import android.media.AudioTrack;

public interface AudioHolder {
	public void setAudio(AudioTrack audio, int bufsize);
	public AudioTrack getAudio();
}
