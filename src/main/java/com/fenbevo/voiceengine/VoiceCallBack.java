/*
 * Two callbacks, one per direction: capture delivers audio, playback signals completion.
 */
package com.fenbevo.voiceengine;

/**
 * Implemented by VoiceManage: VoiceInput hands it captured PCM, AudioDataReader tells it when the
 * data has played to its end.
 */
public interface VoiceCallBack
{
	void OnCaptureData( byte[] audio );
	
	void OnPlayingIsDone();
}
