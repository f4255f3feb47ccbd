/*
 * Native Speex binding, used both as a codec and, through setAGC, setDenoise, setVAD and
 * preprocess, as the recorder's noise suppressor; the constructor loads the codec library.
 */
package com.fenbevo.voiceengine;

public class Speex 
{	
    public static final int DEFAULT_QUALITY = 4;
    
	public Speex()
	{
		PublicConstVar.LoadCodecLibrary();
	}
		
    public native int open( int sampleRate, int quality );   
    
    public native int getFrameSize();
    
    public native int decode( byte[] data, short[] out, int size );
    
    public native int encode( short[] in, int offset, byte[] out );
    
    public native int setAGC( boolean enable, float level );
    public native int setDenoise( boolean enable, int noiseSuppress );
    public native int setVAD( boolean enable );
    
    public native int preprocess( short[] data, int len );
    
    public native void close();
}
