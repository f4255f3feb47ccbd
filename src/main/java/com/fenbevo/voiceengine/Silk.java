/*
 * Native Silk codec binding; the constructor loads the codec library and the static helpers choose
 * bitrate and complexity from the sample rate.
 */
package com.fenbevo.voiceengine;

public class Silk
{
	public Silk()
	{
		super();
		PublicConstVar.LoadCodecLibrary();
	}
	
	public static int GetBitrate( int samplerate )
	{
		int targetRate_bps = 0;
		// 32000 Hz gives 24000 bps, 16000 gives 12500, and other rates below 24000 give 8000.
		if ( samplerate >= 24000 )
		    targetRate_bps = 24000;
		else
		{
			if ( samplerate == 16000 )
			    targetRate_bps = 12500;
			else
			    targetRate_bps = 8000;
		}
		
		return targetRate_bps;
	}
	
	public static int GetComplexity( int samplerate )
	{
		int targetComplexity = 0;
		
		if ( samplerate == 8000 )
		    targetComplexity = 1;
		
		return targetComplexity;
	}
	
	public native int open( int sampleRate, int bitrate, int complexity );
	
	public native int decode( byte[] data, short[] out, int size );
	
	public native int encode( short[] in, int offset, byte[] out, int frameSize );
	
	public native void close();
}
