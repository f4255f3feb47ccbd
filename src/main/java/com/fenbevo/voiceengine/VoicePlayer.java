/*
 * Plays mono 16-bit PCM through an Android streaming AudioTrack at the rate given to the
 * constructor, which builds the track at once. Play starts the track and builds a new one first if
 * an earlier Stop or a failed Init left it null. PushAudio writes samples whenever a track exists,
 * and Stop releases the track. isPlay records whether Play has succeeded since the last Stop.
 */
package com.fenbevo.voiceengine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

class VoicePlayer extends Thread
{
	private AudioTrack audioTrack = null;

	private int playBufSize = 0;
	private boolean isPlay = false;
	private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;

	public VoicePlayer(int freq)
	{
		samplerate = freq;
		Init();
	}

	public boolean Init()
	{
		isPlay = false;
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO; //单声道
		// The platform minimum buffer for this rate and format is used directly as the track's
		// buffer size.
		playBufSize= AudioTrack.getMinBufferSize(samplerate,
				channelConfig, AudioFormat.ENCODING_PCM_16BIT);

		try{
			audioTrack= new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
					channelConfig, AudioFormat.ENCODING_PCM_16BIT, playBufSize, AudioTrack.MODE_STREAM);
			// A track can be built yet not be usable; its state is checked here, and an unusable
			// track is released so it holds no native resources.
			if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				return true;
			}
			Log.d("VoicePlayer", "failed to create AudioTrack");
			audioTrack.release();
			audioTrack = null;
			return false;
		}catch(IllegalArgumentException e){
			e.printStackTrace();
			Log.d("VoicePlayer", "failed to create AudioTrack");
			if(audioTrack != null) {
				audioTrack.release();
			}
			audioTrack = null;
			return false;
		}
	}

	public boolean Play()
	{
		// Calling Play while already playing does nothing and returns true.
		if(!isPlay) {
			if(audioTrack == null){
				if(Init()==false) {
					return false;
				}
			}
			try {
				audioTrack.play();
				isPlay = true;
			}catch (IllegalStateException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean Stop()
	{
		if(isPlay) {
			isPlay = false;
			try {
				audioTrack.stop();
				audioTrack.release();
				audioTrack = null;
			}catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}else if(audioTrack != null) {
			// A track that never played is released too.
			audioTrack.release();
			audioTrack = null;
		}
		return true;
	}

	public boolean IsPlaying()
	{
		return isPlay;
	}

	public void PushAudio(short[] buffer, int len)
	{
		if(audioTrack != null) {
			try {
				// len counts shorts, not bytes. Write errors are only printed, so callers get no
				// failure signal.
				audioTrack.write(buffer, 0, len);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
