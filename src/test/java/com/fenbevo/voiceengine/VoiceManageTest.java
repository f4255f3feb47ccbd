/*
 * Tests VoiceManage in both directions: recording from the Microphone source into a coded file
 * whose header is checked, and playing recorded or Speex-written files back through ShadowSpeaker,
 * checking byte counts, levels and the auto-stop callback. Each test gets a fresh VoiceManage and
 * counter, because JUnit creates a new instance per test. The speaker buffer is static, so it is
 * drained before each playback. Waits poll with a one-minute limit rather than sleeping for fixed
 * times.
 */
package com.fenbevo.voiceengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import android.media.AudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Each job through VoiceManage, with Robolectric as the phone: Microphone feeds ShadowAudioRecord,
 * ShadowSpeaker takes what the AudioTrack plays.
 */
@RunWith( RobolectricTestRunner.class )
@Config( shadows = ShadowSpeaker.class )
public class VoiceManageTest
{
	private static final long TIMEOUT_MS = 60000;
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private final VoiceManage voice = new VoiceManage();
	/**
	 * Counts the PlayingIsAutoStop calls from the callback that StartPlaying installs.
	 */
	private final AtomicInteger autoStops = new AtomicInteger();
	
	private static void WaitFor( BooleanSupplier condition ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Polls every 5 ms and fails the test once a minute passes without the condition holding.
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 5 );
		}
	}
	
	private static short[] Tone( int rate, int ms )
	{
		// A 440 Hz sine at amplitude 8000 has an RMS of about 5657, well above the 2000 the
		// playback tests demand; 1000 ms at 16000 Hz is 16000 samples.
		short[] sound = new short[ rate * ms / 1000 ];
		for ( int i=0; i<sound.length; i++ )
		    sound[i] = (short) ( 8000 * Math.sin( 2 * Math.PI * 440 * i / rate ) );
		return sound;
	}
	
	/**
	 * RMS of the 16-bit little-endian samples from byte from on.
	 */
	private static double Rms( byte[] pcm, int from )
	{
		double sum = 0;
		// A trailing odd byte is skipped, and the max(1, ...) keeps an empty range from dividing
		// by zero.
		for ( int i=from; i+1<pcm.length; i+=2 )
		    sum += Math.pow( AudioDataReader.readShort( pcm, i ), 2 );
		return Math.sqrt( sum / Math.max( 1, (pcm.length - from) / 2 ) );
	}
	
	/**
	 * Records the sound through VoiceManage until it is all in the file; returns the volume seen
	 * while recording.
	 */
	private int Record( File file, int rate, short[] sound ) throws Exception
	{
		ShadowAudioRecord.setSource( new Microphone( sound, rate ) );
		assertTrue( voice.SetSamplerate( rate ) );
		assertTrue( voice.Open( true, file.getPath() ) );
		assertTrue( voice.Start() );
		// The volume is sampled once it first rises, while capture is still running; the second
		// wait then lasts until the file covers the sound, which is 1000 ms for 16000 samples at
		// 16000 Hz.
		WaitFor( () -> voice.GetVolume() > 0 );
		int volume = voice.GetVolume();
		WaitFor( () -> voice.GetFileLength() >= sound.length * 1000L / rate );
		voice.Stop();
		return volume;
	}
	
	private void StartPlaying( File file )
	{
		// Drains earlier samples from the static speaker buffer so that only this playback is
		// measured.
		ShadowSpeaker.TakePlayed();
		voice.SetPlayEventCallBack( () -> autoStops.incrementAndGet() );
		assertTrue( voice.Open( false, file.getPath() ) );
		assertTrue( voice.Start() );
	}
	
	/**
	 * Plays the file to its end and returns what reached the speaker.
	 */
	private byte[] Play( File file ) throws Exception
	{
		StartPlaying( file );
		WaitFor( () -> autoStops.get() > 0 );
		return ShadowSpeaker.TakePlayed();
	}
	
	/**
	 * Writes the sound as a Speex file: the project's Speex codes it, AudioDataWriterClient writes
	 * the header and the length-prefixed packets.
	 */
	private File WriteSpeexFile( short[] sound ) throws Exception
	{
		File file = folder.newFile();
		Speex speex = new Speex();
		speex.open( 16000, Speex.DEFAULT_QUALITY );
		AudioDataWriterClient client = new AudioDataWriterClient();
		client.SetParam( EncodeType.ACT_SPEEX, 16000 );
		assertTrue( client.Start( file.getPath() ) );
		// The coded array holds one encoded frame; packet adds a 2-byte length prefix in front of
		// it.
		byte[] coded = new byte[ 640 ];
		byte[] packet = new byte[ 642 ];
		// Only whole frames are coded; a tail shorter than one frame is dropped.
		for ( int i=0; i+speex.getFrameSize()<=sound.length; i+=speex.getFrameSize() )
		{
			int len = speex.encode( sound, i, coded );
			AudioDataWriterClient.WriteShort( packet, 0, len );
			System.arraycopy( coded, 0, packet, 2, len );
			client.WriteTag( packet, len + 2, (short) 1 );
		}
		client.Stop();
		speex.close();
		return file;
	}
	
	@Test
	public void RecordsAtBothRates() throws Exception
	{
		for ( int rate : new int[] { 16000, 8000 } )
		{
			File file = folder.newFile();
			Record( file, rate, Tone( rate, 1000 ) );
			byte[] header = Files.readAllBytes( file.toPath() );
			// Byte 1 is codec id 5 (ACT_SILK), byte 5 is the frame length of 20 ms and bytes 6-7
			// are the frame count, so 1000 ms needs at least 50 frames.
			assertEquals( 5, header[1] );
			assertEquals( rate, AudioDataReader.readShort( header, 2 ) );
			assertEquals( 20, header[5] );
			assertEquals( voice.GetFileLength(), 20 * AudioDataReader.readShort( header, 6 ) );
			assertTrue( voice.GetFileLength() >= 1000 );
		}
	}
	
	@Test
	public void StopEndsARecordingWhoseMicrophoneFailed() throws Exception
	{
		ShadowAudioRecord.setSource( new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray( byte[] data, int offset, int size, boolean isBlocking )
			{
				return AudioRecord.ERROR_DEAD_OBJECT;
			}
		} );
		assertTrue( voice.Open( true, folder.newFile().getPath() ) );
		assertTrue( voice.Start() );
		// The recorder thread ends on the failed read; Stop must not wait for it after that.
		WaitFor( () -> Thread.getAllStackTraces().keySet().stream().noneMatch( t -> t.getName().equals( "Audio_Recorder_Thread" ) ) );
		// Stop runs on its own thread so that a hang shows up as a failed assertion rather than a
		// stuck test.
		Thread stop = new Thread( voice::Stop );
		stop.start();
		stop.join( TIMEOUT_MS );
		assertFalse( stop.isAlive() );
	}
	
	@Test
	public void WriterStopEncodesWhatIsStillQueued() throws Exception
	{
		short[] tone = Tone( 16000, 40 );
		// 40 ms at 16000 Hz is 640 samples, so each chunk is 1280 bytes and 50 chunks make 2000
		// ms.
		byte[] chunk = new byte[ tone.length * 2 ];
		for ( int i=0; i<tone.length; i++ )
		    AudioDataWriterClient.WriteShort( chunk, i*2, tone[i] );
		AudioDataWriter writer = new AudioDataWriter( 16000 );
		assertTrue( writer.Open( folder.newFile().getPath() ) );
		// Queued before Start and stopped at once: all 50 chunks must still reach the file.
		for ( int i=0; i<50; i++ )
		    writer.PutData( chunk, chunk.length );
		assertTrue( writer.Start() );
		writer.Stop();
		assertEquals( 50 * 40, writer.GetFileLength() );
	}
	
	@Test
	public void DenoiseSuppressesSteadyNoise() throws Exception
	{
		// The fixed seed keeps the Gaussian noise (standard deviation 3000, 2 s long) the same on
		// every run.
		Random random = new Random( 1 );
		short[] noise = new short[ 16000 * 2 ];
		for ( int i=0; i<noise.length; i++ )
		    noise[i] = (short) ( random.nextGaussian() * 3000 );
		File file = folder.newFile();
		voice.SetDenoise( true );
		Record( file, 16000, noise );
		byte[] played = Play( file );
		// Unprocessed, the coded noise plays back near its own level of 3000.
		assertTrue( Rms( played, played.length / 2 ) < 1500 );
	}
	
	@Test
	public void PlaysARecordedFileToItsEnd() throws Exception
	{
		File file = folder.newFile();
		int recordedVolume = Record( file, 16000, Tone( 16000, 1000 ) );
		int length = voice.GetFileLength();
		StartPlaying( file );
		// Opening the file for playback reports the same length that recording ended with.
		assertEquals( length, voice.GetFileLength() );
		int[] volume = { Integer.MIN_VALUE };
		WaitFor( () ->
		{
			volume[0] = Math.max( volume[0], voice.GetVolume() );
			return autoStops.get() > 0;
		} );
		byte[] played = ShadowSpeaker.TakePlayed();
		voice.Stop();
		// Calling Stop after playback has ended by itself adds no second callback.
		assertEquals( 1, autoStops.get() );
		// The loudest volume seen during playback must lie within 4 of the volume seen while
		// recording.
		assertEquals( recordedVolume, volume[0], 4 );
		// At 16 samples per ms and 2 bytes each, 1000 ms must give 32000 bytes.
		assertEquals( length * 16 * 2, played.length );
		assertTrue( Rms( played, 0 ) > 2000 );
	}
	
	@Test
	public void PlaysASpeexFile() throws Exception
	{
		short[] tone = Tone( 16000, 1000 );
		byte[] played = Play( WriteSpeexFile( tone ) );
		// Every one of the 16000 samples plays, 32000 bytes in all.
		assertEquals( tone.length * 2, played.length );
		assertTrue( Rms( played, 0 ) > 2000 );
	}
	
	@Test
	public void StopDuringPlaybackBringsNoAutoStop() throws Exception
	{
		StartPlaying( WriteSpeexFile( Tone( 16000, 3000 ) ) );
		WaitFor( () -> voice.GetVolume() > 0 );
		voice.Stop();
		assertEquals( 0, autoStops.get() );
		// This is less than the full 3 s, which would be 96000 bytes.
		assertTrue( ShadowSpeaker.TakePlayed().length < 16000 * 3 * 2 );
	}
	
	@Test
	public void RefusesBadCallsAndHeaders() throws Exception
	{
		// 44100 Hz is refused; Start before any Open fails, as does opening a missing file.
		assertFalse( voice.SetSamplerate( 44100 ) );
		assertFalse( voice.Start() );
		assertFalse( voice.Open( false, new File( folder.getRoot(), "missing" ).getPath() ) );
		
		byte[] good = Files.readAllBytes( WriteSpeexFile( Tone( 16000, 100 ) ).toPath() );
		File file = folder.newFile();
		Files.write( file.toPath(), Arrays.copyOf( good, 10 ) );
		assertFalse( voice.Open( false, file.getPath() ) );
		// offset and value: codec id, rate, channels, frame ms, frame count
		int[][] faults = { { 1, 7 }, { 2, 0x44 }, { 4, 3 }, { 5, 30 }, { 6, 0 } };
		for ( int[] fault : faults )
		{
			// Each fault changes one header byte in a fresh copy, so only that byte differs from a
			// file that plays.
			byte[] bad = good.clone();
			bad[ fault[0] ] = (byte) fault[1];
			Files.write( file.toPath(), bad );
			assertFalse( voice.Open( false, file.getPath() ) );
		}
		
		// An id in range that names no codec opens, decodes nothing and ends by itself.
		good[1] = 1;
		Files.write( file.toPath(), good );
		// Play waits for the auto-stop, so reaching this line shows the callback fires even when
		// no bytes are played.
		assertEquals( 0, Play( file ).length );
	}
}
