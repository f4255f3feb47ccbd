/*
 * Records voice into a file. PutData queues copies of raw 16-bit PCM chunks. A writer thread
 * drains the queue, splits each chunk into 20 ms frames, optionally denoises them and encodes them
 * with Silk. It then hands the length-prefixed packets to AudioDataWriterClient, which owns the
 * file. Open must run before Start. Stop waits for the thread to drain the queue, then has the
 * client finalize the file.
 */
package com.fenbevo.voiceengine;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AudioDataWriter
{
	/**
	 * Holds its own copy of the first len bytes, so the caller may reuse its buffer after PutData
	 * returns.
	 */
	class AudioData
	{	
		private int size = 0;		
		private byte[] buf = null;
		
		public AudioData( byte[] data, int len )
		{
			size = len;
			
			buf = new byte[ size ];
			
			System.arraycopy( data, 0, buf, 0, size );
		}
	}
		
	private volatile boolean isDenoise = false;
	
	private final Object lock = new Object();
	private final Object queueLock = new Object();
	private volatile boolean isFinished = true;
	
	private AudioDataWriterClient client = null;
		
	private boolean isOpen = false;
	
	/**
	 * Starts true, so PutData queues data even before Start; only Stop turns it off.
	 */
	private volatile boolean isRecording = true;
	
	private AudioData audioData;
	private List<AudioData> list;

	private final static EncodeType encodeType = EncodeType.ACT_SILK;
	
	private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;
	
	private Speex speex = null;	
	private Silk silk = null;

	/**
	 * Bytes in one 20 ms frame of mono PCM, for example 640 at 16000 Hz.
	 */
	int framesize = 0;
	
	private volatile int volume = 0;
	
	public AudioDataWriter( int freq )
	{
		super();

		samplerate = freq;
		
		framesize = PublicConstVar.SIZE_PER_FRAME( samplerate, PublicConstVar.DEFAULT_CHANNELS );
				
		list = Collections.synchronizedList( new LinkedList<AudioData>() );
	
		client = new AudioDataWriterClient();
	}
	
	public void SetDenoise( boolean isNs )
	{
		isDenoise = isNs;
	}
	
	public int GetVolume()
	{
		return volume;
	}
	
	public int GetFileLength()
	{
		return client.GetFileLength();
	}
	
	public boolean Open( String fileName )
	{
		isOpen = false;
		
		client.SetParam( encodeType, samplerate );
		
		if ( !client.Start( fileName ) )
		    return false;
		
		speex = new Speex();
		speex.open( samplerate, Speex.DEFAULT_QUALITY );
				
		speex.setAGC( false, 0f );
		// The later setDenoise call, using isDenoise, is the one that stands. SetDenoise after
		// Open still decides whether preprocess runs on each frame.
		speex.setDenoise( true, -30 );
		speex.setVAD( false );
		speex.setDenoise( isDenoise, -30 );
		
		if ( encodeType == EncodeType.ACT_SILK )
		{
			silk = new Silk();				
			silk.open( samplerate, Silk.GetBitrate(samplerate), Silk.GetComplexity(samplerate) );
		}
		
		isOpen = true;
		
		return true;
	}
	
	public boolean Start()
	{
		if ( !isOpen )
		    return false;
				
		isRecording = true;	
		isFinished = false;
		
		Thread thread = new Thread( new Runnable() 
		{
			@Override
			public void run() 
			{
				WriteAudioProc();
			}
			
		}, "AudioData_Writer_Thread" );
		
		thread.start();
		
		return true;
	}
	
	public void WriteAudioProc()
	{
		synchronized( this.lock )
		{
			byte[] buf = new byte[ framesize ];
			byte[] encodeData = new byte[ framesize * 2 ];
						
			// Keeps going after Stop clears isRecording until the queue is empty, so audio already
			// queued is still encoded.
			while ( isRecording || list.size() > 0 )
			{
				if ( list.size() > 0 )
				{
					synchronized( this.queueLock )
					{
						audioData = list.remove(0);
						
						// Only whole frames are used. A 1500-byte chunk at 640 bytes per frame
						// gives 2 frames and its last 220 bytes are dropped. A chunk under one
						// frame is dropped entirely.
						short framecount = (short) ( audioData.size/framesize );
						if ( framecount < 1 )
							continue;

						int encodeDataLen = 0;
					
						for ( int i=0; i<framecount; i++ )
						{
							System.arraycopy( audioData.buf, i*framesize, buf, 0, framesize );
							

							// Two bytes per sample, so 640 bytes become 320 samples.
							short[] lin = byteToShortArray( buf, framesize/PublicConstVar.DEFAULT_PCM_BYTES );
													
							volume = PublicConstVar.CalcSoundVolume( lin, lin.length );
							
							if ( isDenoise )
							    speex.preprocess( lin, lin.length );
							 
							short len = 0;
							
							if ( encodeType == EncodeType.ACT_SPEEX )
							{
								// buf is reused as the encoder output; its PCM has already been
								// copied into lin.
								len = (short) speex.encode( lin, 0, buf );
								if ( len <= 0 )
								    continue;
							}
							else if ( encodeType == EncodeType.ACT_SILK )
							{
								len = (short) silk.encode( lin, 0, buf, framesize/PublicConstVar.DEFAULT_PCM_BYTES );
								// A frame for which the encoder returns no bytes is skipped but
								// still counted in framecount.
								if ( len <= 0 )
								    continue;
							}
							
							// little-endian 2-byte length prefix
							encodeData[ encodeDataLen ] = (byte)( 0xff & len );
							encodeData[ encodeDataLen+1 ] = (byte)( 0xff & len >>> 8 );
							
							encodeDataLen += 2;
							
							System.arraycopy( buf, 0, encodeData, encodeDataLen, len );
							
							encodeDataLen += len;
						}
						
						if ( encodeDataLen > 0 )
						{
							// The whole-frame count of this chunk; the client adds these up for
							// the header.
							client.WriteTag( encodeData, encodeDataLen, framecount );
						}
					}
				}
				else
				{
					try 
					{
						Thread.sleep( 20 );
					}
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			isFinished = true;			
			lock.notifyAll();
		}
	}
	
	/**
	 * Data is dropped silently after Stop.
	 */
	public void PutData( byte[] buf, int size )
	{		
		if ( !isRecording )
		    return;
		
		synchronized( this.queueLock )
		{
			AudioData data = new AudioData( buf, size );
			list.add( data );
		}
	}
	
	/**
	 * Same ordering as the reader: clear the flag first so the writer thread can encode what is
	 * still queued, leave the loop and release the lock.
	 */
	public void Stop()
	{
		isRecording = false;
		
		synchronized( this.lock )
		{
			if( !isFinished )
			{
				try 
				{
					lock.wait();
				}
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
						
			client.Stop();
									
			if ( speex != null )
		        speex.close();
						
			if ( silk != null )
		        silk.close();
						
			isFinished = true;
			isOpen = false;
			
			volume = 0;
		}
	}
	
	private short[] byteToShortArray( byte[] data, int items )
	{
	    short[] retVal = new short[items];
	    for (int i = 0; i < retVal.length; i++)
	        retVal[i] = (short) ((data[i*2] & 0xff) | (data[i*2+1] & 0xff) << 8);

	    return retVal;
	}
}
