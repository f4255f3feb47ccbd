/*
 * Shared audio constants and frame-size arithmetic, plus a loudness estimate and a guard that
 * loads the native codec library once per process.
 */
package com.fenbevo.voiceengine;

public class PublicConstVar
{
	// default audio information
	public static final int DEFAULT_CHANNELS = 1;
	public static final int DEFAULT_SAMPLERATE = 16000;
	public static final int DEFAULT_PCM_BYTES = 2;
	
	// default audio encoding information: PCM (ms)
	public static final int FRAMES_PER_PACKET = 4;
	public static final int TIME_PER_FRAME = 20;
	
	public static final int AUDIODATA_HEADER_SIZE = 64;
	
	public static synchronized int SAMPLES_PER_FRAME( int rate )
	{
		return ( rate * TIME_PER_FRAME/1000 );
	}
	
	/**
	 * At 16000 Hz mono this gives 1*2*16000*20/1000 = 640 bytes; SAMPLES_PER_FRAME gives 320 and
	 * SIZE_PER_PACKET gives 2560.
	 */
	public static synchronized int SIZE_PER_FRAME( int rate, int ch )
	{
		return ( ch * DEFAULT_PCM_BYTES*rate * TIME_PER_FRAME/1000 );
	}
	
	public static synchronized int SIZE_PER_PACKET( int rate, int ch )
	{
		return ( FRAMES_PER_PACKET * ch * DEFAULT_PCM_BYTES*rate * TIME_PER_FRAME/1000 );
	}
	
	public static int CalcSoundVolume( short[] data, int len )
	{
		// len must be positive, since the long division below throws ArithmeticException for zero.
		long sum = 1;
		
		for ( int i=0; i<len; i++ )
		{
			short value = (short) Math.max( -32768, Math.min(32767, data[i]) );
			sum += value*value;
		}
		
		double micLevel = Math.sqrt( sum/len );
		double dPeakMic = 20.0f * Math.log( micLevel/32768 ) / Math.log( 10 );
		double level = 1 + dPeakMic/96;
		
		// Linear in decibels: a level of -48 dB gives 0, -24 dB gives 50, and quieter input goes
		// negative.
		return ( ((int)(level*100.0f - 50)) * 100 / 50 );
	}
	
	public static synchronized void LoadCodecLibrary()
	{
		String strLoadCheck = System.getProperty( "FenbeVoCodecDllLoadedFlag", "false" );
		// The flag lives in a system property, so it is process-wide. It is set before loading, so
		// a failed load is not retried.
		if ( strLoadCheck.equals( "false" ) )
		{
			System.setProperty( "FenbeVoCodecDllLoadedFlag", "true" );
			
			try
			{
				System.loadLibrary("codec");
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
