/*
 * Feeds the given samples to Robolectric's AudioRecord in real time: each read sleeps until the
 * requested samples would have been captured, then copies them in, padding with zeros once the
 * sound runs out.
 */
package com.fenbevo.voiceengine;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stand-in microphone for ShadowAudioRecord.setSource: serves the given samples at a real
 * microphone's pace, then silence.
 */
public class Microphone implements ShadowAudioRecord.AudioRecordSource
{
	private final short[] sound;
	private final int samplerate;
	private int position = 0;
	private long startTime = 0;
	
	public Microphone( short[] sound, int samplerate )
	{
		this.sound = sound;
		this.samplerate = samplerate;
	}
	
	@Override
	public int readInByteArray( byte[] data, int offset, int size, boolean isBlocking )
	{
		if ( startTime == 0 )
		    startTime = System.nanoTime();
		
		int samples = size / 2;
		// The deadline is when the last requested sample arrives: at 16000 Hz, a first read of 640
		// bytes (320 samples) waits until 20 ms after the first call.
		long wait = startTime + ( position + samples ) * 1000000000L / samplerate - System.nanoTime();
		try
		{
			if ( wait > 0 )
			    Thread.sleep( wait / 1000000, (int) ( wait % 1000000 ) );
		}
		catch (InterruptedException e)
		{
			return 0;
		}
		
		for ( int i=0; i<samples; i++ )
		    AudioDataWriterClient.WriteShort( data, offset + i*2, position + i < sound.length ? sound[ position + i ] : 0 );
		position += samples;
		
		return samples * 2;
	}
}
