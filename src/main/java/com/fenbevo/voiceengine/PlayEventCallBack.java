/*
 * Lets the app hear that playback stopped by reaching its end.
 */
package com.fenbevo.voiceengine;

/**
 * Handed in by the app through VoiceManage.SetPlayEventCallBack.
 */
public interface PlayEventCallBack
{
	void PlayingIsAutoStop();
}
