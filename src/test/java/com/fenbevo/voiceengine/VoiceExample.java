/*
 * Drives VoiceManage end to end from the command line: it can first record a WAV into a coded
 * file, then always plays that file, printing volume and length as it goes, and can save what
 * reached the speaker as a WAV. The recording is stopped before the same VoiceManage is reopened
 * for playback. The sample rate of the saved WAV comes from the coded file's header.
 */
package com.fenbevo.voiceengine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's example, not a test: it asserts nothing and runs only when asked for by name (see
 * README). It does what an app does, with Robolectric as the phone: Microphone serves a 16-bit mono
 * WAV to ShadowAudioRecord, ShadowSpeaker takes what plays.
 * -Dvoice.record=in.wav: record it (-Dvoice.denoise=true for noise suppression) into
 * -Dvoice.file=file, then play that file; -Dvoice.played=out.wav: write what played there.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = ShadowSpeaker.class )
public class VoiceExample
{
	private static final long TIMEOUT_MS = 60000;
	
	@Test
	public void Run() throws Exception
	{
		String record = System.getProperty( "voice.record" );
		String file = System.getProperty( "voice.file" );
		String played = System.getProperty( "voice.played" );
		VoiceManage voice = new VoiceManage();
		
		// A failed recording ends the run without trying to play.
		if ( record != null && !Record( voice, record, file ) )
		    return;
		
		// The auto-stop callback counts the latch down, so the loop below ends as soon as playback
		// reaches its end.
		CountDownLatch done = new CountDownLatch( 1 );
		voice.SetPlayEventCallBack( () ->
		{
			System.out.println( "PlayingIsAutoStop" );
			done.countDown();
		} );
		if ( !Call( "Open(false, " + file + ")", voice.Open( false, file ) ) || !Call( "Start()", voice.Start() ) )
		    return;
		
		// The deadline allows the file's length in ms plus a minute, so a playback that never
		// auto-stops still ends the run.
		long end = System.currentTimeMillis() + voice.GetFileLength() + TIMEOUT_MS;
		while ( !done.await( 200, TimeUnit.MILLISECONDS ) && System.currentTimeMillis() < end )
		    System.out.println( "playing: GetVolume() = " + voice.GetVolume() + ", GetFileLength() = " + voice.GetFileLength() + " ms" );
		voice.Stop();
		
		if ( played != null )
		{
			// Bytes 2-3 of the coded file's header hold its sample rate, which the played PCM also
			// uses.
			int rate = AudioDataReader.readShort( Files.readAllBytes( Paths.get( file ) ), 2 );
			WriteWav( played, rate, ShadowSpeaker.TakePlayed() );
			System.out.println( "played into " + played );
		}
	}
	
	private static boolean Call( String call, boolean result )
	{
		if ( !result )
		    System.out.println( call + " returned false" );
		return result;
	}
	
	private static boolean Record( VoiceManage voice, String wav, String file ) throws Exception
	{
		ByteBuffer data = ByteBuffer.wrap( Files.readAllBytes( Paths.get( wav ) ) ).order( ByteOrder.LITTLE_ENDIAN );
		int rate = 0;
		short[] sound = null;
		// Walks the RIFF chunks after the 12-byte RIFF/WAVE preamble; each step skips the 8 header
		// bytes plus the chunk size rounded up to even, so a 17-byte chunk advances 26.
		for ( int at=12; at+8<=data.limit(); at+=8+(data.getInt( at+4 )+1)/2*2 )
		{
			String id = new String( data.array(), at, 4, StandardCharsets.US_ASCII );
			// In a fmt chunk, offset 10 holds the channel count and offset 22 the bits per sample,
			// so only 16-bit mono sets the rate from offset 12.
			if ( id.equals( "fmt " ) && data.getShort( at+10 ) == 1 && data.getShort( at+22 ) == 16 )
			    rate = data.getInt( at+12 );
			else if ( id.equals( "data" ) && rate > 0 )
			{
				// A data chunk counts only after fmt has set the rate; its size is clipped to the
				// bytes the file actually holds.
				sound = new short[ Math.min( data.getInt( at+4 ), data.limit()-at-8 ) / 2 ];
				data.position( at+8 );
				data.asShortBuffer().get( sound );
			}
		}
		if ( sound == null )
		{
			System.out.println( wav + " is not a 16-bit mono WAV" );
			return false;
		}
		
		Microphone mic = new Microphone( sound, rate );
		ShadowAudioRecord.setSource( mic );
		boolean denoise = Boolean.getBoolean( "voice.denoise" );
		voice.SetDenoise( denoise );
		if ( !Call( "SetSamplerate(" + rate + ")", voice.SetSamplerate( rate ) ) || !Call( "Open(true, " + file + ")", voice.Open( true, file ) ) || !Call( "Start()", voice.Start() ) )
		    return false;
		
		System.out.println( "recording " + wav + " at " + rate + " Hz, denoise " + denoise );
		// This is the sound's duration in ms: 48000 samples at 16000 Hz gives 3000. The microphone
		// serves silence after that, so recording stops once the file length reaches this value.
		long ms = sound.length * 1000L / rate;
		long end = System.currentTimeMillis() + ms + TIMEOUT_MS;
		while ( voice.GetFileLength() < ms && System.currentTimeMillis() < end )
		{
			System.out.println( "recording: GetVolume() = " + voice.GetVolume() );
			Thread.sleep( 200 );
		}
		voice.Stop();
		System.out.println( "recorded " + file + ": GetFileLength() = " + voice.GetFileLength() + " ms" );
		return true;
	}
	
	private static void WriteWav( String wav, int rate, byte[] pcm ) throws Exception
	{
		// This is a 44-byte header for 16-bit mono PCM: the RIFF size counts the 36 header bytes
		// after it plus the data, the byte rate is rate times 2 and the block align is 2.
		ByteBuffer header = ByteBuffer.allocate( 44 ).order( ByteOrder.LITTLE_ENDIAN );
		header.put( "RIFF".getBytes( StandardCharsets.US_ASCII ) ).putInt( 36 + pcm.length );
		header.put( "WAVEfmt ".getBytes( StandardCharsets.US_ASCII ) ).putInt( 16 ).putShort( (short) 1 ).putShort( (short) 1 );
		header.putInt( rate ).putInt( rate * 2 ).putShort( (short) 2 ).putShort( (short) 16 );
		header.put( "data".getBytes( StandardCharsets.US_ASCII ) ).putInt( pcm.length );
		byte[] out = new byte[ 44 + pcm.length ];
		System.arraycopy( header.array(), 0, out, 0, 44 );
		System.arraycopy( pcm, 0, out, 44, pcm.length );
		Files.write( Paths.get( wav ), out );
	}
}
