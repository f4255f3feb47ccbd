/*
 * Captures every sample written to any AudioTrack into one static buffer, shared across tracks and
 * tests, which TakePlayed drains and clears; each write blocks for as long as its samples take to
 * play.
 */
package com.fenbevo.voiceengine;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in speaker: Robolectric's ShadowAudioTrack does not shadow native_write_short, which
 * AudioTrack.write(short[]) reaches. This takes the samples at a real speaker's pace and keeps
 * them, 16-bit little-endian, for TakePlayed.
 */
@Implements( AudioTrack.class )
public class ShadowSpeaker extends ShadowAudioTrack
{
	private static final ByteArrayOutputStream played = new ByteArrayOutputStream();
	
	@RealObject
	private AudioTrack track;
	
	public static synchronized byte[] TakePlayed()
	{
		byte[] data = played.toByteArray();
		played.reset();
		return data;
	}
	
	@Implementation
	protected int native_write_short( short[] data, int offset, int size, int format, boolean isBlocking )
	{
		synchronized ( ShadowSpeaker.class )
		{
			for ( int i=offset; i<offset+size; i++ )
			{
				// ByteArrayOutputStream.write keeps only the low 8 bits, so writing the sample and
				// then the sample shifted right by 8 gives the low byte followed by the high byte.
				played.write( data[i] );
				played.write( data[i] >> 8 );
			}
		}
		try
		{
			// For example, 320 samples at 16000 Hz sleep 20 ms.
			Thread.sleep( size * 1000L / track.getSampleRate() );
		}
		catch (InterruptedException e)
		{
			return 0;
		}
		return size;
	}
}
