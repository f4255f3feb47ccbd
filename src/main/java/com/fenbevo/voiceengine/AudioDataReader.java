/*
 * Plays back a recorded voice file. Open parses and checks a 64-byte header, then creates the
 * player and both codecs. Start launches a reader thread that loops over length-prefixed packets,
 * decodes each with the codec named in the header and pushes the samples to the player. The thread
 * holds lock for its whole run. Stop clears isReading and then takes the same lock, so it returns
 * only after the file is closed. Start refuses to run unless Open succeeded.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;

public class AudioDataReader
{
	private VoiceCallBack audio_callback = null;
	boolean isReading = false;
	DataInputStream inputStream = null;
	/**
	 * Held by the reader thread for its entire run; Stop synchronizes on it to wait for that run
	 * to end.
	 */
	private final Object lock = new Object(); 
	private volatile boolean isFinished = true;
	
	private volatile int volume = 0;
	
	private byte version = 1;
	private EncodeType codecID = EncodeType.ACT_SILK;
	private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;
	private byte channel = (byte)PublicConstVar.DEFAULT_CHANNELS;
	private byte framesize = (byte)PublicConstVar.TIME_PER_FRAME;
	private int framecount = 0;
	
	private VoicePlayer player = null;
	
	private Speex speex = null;
	private Silk silk = null;
	
	private boolean isOpen = false;
	
	public AudioDataReader( VoiceCallBack cb )
    {
		super();
		audio_callback = cb;
	}
	
	public int GetVolume()
    {
		return volume;
	}
	
	/**
	 * Returns the duration in milliseconds from the header. For example, 20 ms frames times a
	 * frame count of 150 gives 3000.
	 */
	public int GetFileLength()
    {
		return ( framesize * framecount );
	}
	
	public boolean Open( String filename )
    {
		isOpen = false;
		
		try 
		{
			inputStream = new DataInputStream( new BufferedInputStream( new FileInputStream(filename) ) );
            Log.d( "AudioDataReader", "success to open file" );
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
            Log.d( "AudioDataReader", "failed to open file" );
			return false;
		}
		
		// Read offset into the header. Each field advances it by its size: version at 0, codec at
		// 1, sample rate at 2-3, channel at 4, frame duration at 5 and frame count at 6-7.
		int i = 0;
		
		byte[] header = new byte[ PublicConstVar.AUDIODATA_HEADER_SIZE ];
		
		try 
		{	
			inputStream.readFully(header, 0, PublicConstVar.AUDIODATA_HEADER_SIZE);
			
			version = header[i]; 
			i += 1;
			
			int codec_type = header[i];
            if ( codec_type < 0 || codec_type > 6 )
			{
                Log.d( "AudioDataReader", "failed to read header data: codec type" );
				return false;
			}
            codecID = EncodeType.FromValue( codec_type );
			i += 1;
			
			// The value is little-endian, so bytes 0x80 0x3E give 16000.
			samplerate = readShort( header, i );
            if ( samplerate != 8000 && samplerate != 16000 && samplerate != 32000 ) {
                Log.d( "AudioDataReader", "failed to read header data: samplerate" );
                return false;
            }
			i += 2;
			
			channel = header[i];
            if ( channel != 1 && channel != 2 ) {
                Log.d( "AudioDataReader", "failed to read header data: channel" );
                return false;
            }
			i += 1;
			
			framesize = header[i];
            if ( framesize != 20 && framesize != 40 ) {
                Log.d( "AudioDataReader", "failed to read header data: frame size" );
                return false;
            }
			i += 1;
			
			// A high byte of 0x80 or more makes readShort negative, so counts above 32767 fail the
			// check below.
			framecount = readShort( header, i );
            if ( framecount <= 0 ) {
                Log.d( "AudioDataReader", "failed to read header data: frame count" );
                return false;
            }
			
            Log.d( "AudioDataReader", String.format("total length:%d ms", framesize*framecount) );
			
			i += 2;			
			
			player = new VoicePlayer( samplerate );
			
			speex = new Speex();
			
			silk = new Silk();
			
			speex.open( samplerate, Speex.DEFAULT_QUALITY );
			silk.open( samplerate, Silk.GetBitrate(samplerate), Silk.GetComplexity(samplerate) );
			
			// Set only after every field passed its check and both codecs were opened; the finally
			// block relies on it.
			isOpen = true;
		} 
		catch (Exception e) 
		{
		    e.printStackTrace();
            Log.d( "AudioDataReader", "failed to read header data" );
			return false;
		}
		finally
		{
			// A rejected header closes the file again.
			if ( !isOpen )
			    Stop();
		}
		
		return true;
	}
	
	public boolean Start()
    {
		if ( !isOpen )
		    return false;
		
		isReading = true;
		
		// Set before the thread starts, so a Stop that reaches the lock first still waits for the
		// thread.
		isFinished = false;
		
		Thread thread = new Thread( new Runnable()
		{
			@Override
			public void run()
            {
				ReadAudioProc();
			}
			
		}, "AudioData_Reader_Thread" );
		
		thread.start();
		
		return true;
	}
	
	private void ReadAudioProc()
    {	
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		// The lock is kept until the file is closed and isFinished is set; a concurrent Stop
		// blocks here until then.
		synchronized( this.lock )
		{
			byte[] data = new byte[1024];
			short[] lin = new short[ 1024 ];
			
			int len = 0, nread = 0;

			while( isReading )
			{
				try
				{
					// each packet: 2-byte length followed by encoded data
					inputStream.readFully( data, 0, 2 );
					len = readShort(data, 0);
	
					if ( len< 1 || len > 256 )
					{
                        Log.d( "AudioDataReader", "invalid audio data" );
						break;
					}
					
					inputStream.readFully( data, 0, len );
		
					nread = 0;
					
					// Any codec other than Speex or Silk leaves nread at 0, which ends the loop as
					// a decode error.
					if ( codecID == EncodeType.ACT_SPEEX )
	                {
						nread = speex.decode( data, lin, len );
	                }
					else if ( codecID == EncodeType.ACT_SILK )
					{
						nread = silk.decode( data, lin, len );
					}
					
					if ( nread < 1 ) 
					{
                        Log.d( "AudioDataReader", "decode audio error" );
						break;
					}
					
					volume = PublicConstVar.CalcSoundVolume( lin, nread );
					
					player.PushAudio( lin, nread );
					
					if ( !player.IsPlaying() )
					    player.Play();
				}
				catch( EOFException e ) 
				{
                    Log.d( "AudioDataReader", "finish to read audio data" );
					break;
				}
				catch( Exception e ) 
				{
					e.printStackTrace();
                    Log.d( "AudioDataReader", "failed to read  data" );
					break;
				}
			}
			
			if ( inputStream != null )
			{
				try 
				{
					inputStream.close();
					inputStream = null;
                    Log.d( "AudioDataReader", "success to close file" );
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			isFinished = true;
			lock.notifyAll();
			
			// isReading is false once Stop has been called. The callback therefore reports only an
			// end reached without Stop, such as end of file or a bad packet.
			if( isReading && audio_callback != null )
			     audio_callback.OnPlayingIsDone();
		}
	}
	
	/**
	 * Stops playback and releases everything Open created. Open itself also calls this when the
	 * header is rejected.
	 */
	public void Stop()
	{		
		// Cleared before taking the lock so the reader loop exits and lets the lock go.
		isReading = false;
		
		synchronized( this.lock )
		{
			// This is true only if the thread was started but has not yet taken the lock. wait
			// releases the lock so the thread can run, see isReading false and finish.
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
			
			try 
			{
				volume = 0;
				framecount = 0;
				
				if ( player != null )
				    player.Stop();
				
				if ( speex != null )
				    speex.close();
				
				if ( silk != null )
				    silk.close();
				
				if ( inputStream != null )
				    inputStream.close();
			}
			catch( Exception e ) 
			{
				e.printStackTrace();
			}
		
			isFinished = true;
			isOpen = false;
		}
	}
	
	protected static int readInt( byte[] data, int offset )
    {
        return (data[offset] & 0xff) | 
                ((data[offset + 1] & 0xff) << 8) |
                ((data[offset + 2] & 0xff) << 16) |
                ((data[offset + 3]) << 24);
    }
    
    protected static long readLong( byte[] data, int offset )
    {
        return (data[offset] & 0xffL) | 
               ((data[offset + 1] & 0xffL) << 8) |
               ((data[offset + 2] & 0xffL) << 16) |
               ((data[offset + 3] & 0xffL) << 24) |
               ((data[offset + 4] & 0xffL) << 32) |
               ((data[offset + 5] & 0xffL) << 40) |
               ((data[offset + 6] & 0xffL) << 48) |
               (((long) data[offset + 7]) << 56);
    }
    
    /**
     * Reads a little-endian 16-bit value. The high byte is not masked and is sign-extended, so
     * 0xFF 0xFF gives -1 rather than 65535.
     */
    protected static int readShort( byte[] data, int offset )
    {
        return (data[offset] & 0xff) | (data[offset+1] << 8);
    }
}
