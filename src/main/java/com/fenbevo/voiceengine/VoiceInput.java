/*
 * Captures microphone audio. An AudioRecord feeds a recording thread that reads 20 ms of 16-bit
 * mono PCM at a time. The callback gets one 40 ms buffer whenever two frames have accumulated.
 * Start creates the AudioRecord if needed and launches the thread. Stop ends it with the same
 * flag-then-lock handshake as the file reader and writer, then releases the AudioRecord so a later
 * Start builds a new one.
 */
package com.fenbevo.voiceengine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class VoiceInput 
{
	private VoiceCallBack captureInterface = null;
	
	private AudioRecord audioRecord = null;
	private volatile boolean isRecording = false;
	
	private int recBufSize = 0;
	
	private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;
	private int oneFrameBufSize = 0;

	private int micBufferSize = 0;
	private byte[] micBuffer = null;
	private int micBufferLen = 0;
	
	private Object lock = new Object();
	
	private volatile boolean isFinished = true;
	
	private Thread recordingThread = null;
	
	public VoiceInput( int freq, VoiceCallBack obj )
    {
		captureInterface = obj;
		samplerate = freq;
				
		oneFrameBufSize = PublicConstVar.SIZE_PER_FRAME( samplerate, PublicConstVar.DEFAULT_CHANNELS );
		// Two frames, for example 1280 bytes at 16000 Hz. Each read is at most one frame, so any
		// overflow always fits at the start of the buffer.
		micBufferSize = 2 * oneFrameBufSize;
		micBuffer = new byte[ micBufferSize ];
		
		// A failure here only leaves audioRecord null; Start tries again.
		CreateAudioRecord();
	}	
	
	public boolean CreateAudioRecord()
    {
		// Uses the smallest buffer AudioRecord accepts for this rate and format.
		recBufSize = AudioRecord.getMinBufferSize( samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT );
		
		try 
		{
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, 
					AudioFormat.ENCODING_PCM_16BIT, recBufSize);
			
			if ( audioRecord.getState() != AudioRecord.STATE_INITIALIZED )  
			{  
                Log.d( "VoiceInput", "failed to create AudioRecord" );
                audioRecord.release();
                audioRecord = null;
                
                return false;
            }
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
			
            Log.d( "VoiceInput", "failed to create AudioRecord" );
            
            if ( audioRecord != null )
                audioRecord.release();
            audioRecord = null;
            
            return false;
		}
		
		
		return true;
	}
	
	public boolean Start()
    {
		if ( audioRecord == null )
		{
			if ( !CreateAudioRecord() )
			    return false;
		}
        
		micBufferLen = 0;

		try 
		{
			audioRecord.startRecording();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
			return false;
		}
	
		// Set before the thread starts, so a Stop that reaches the lock first still waits for the
		// thread.
		isFinished = false;
		isRecording = true;
		
		recordingThread = new Thread( new Runnable()
		{
			@Override
			public void run()
            {
				RecordingProc();
			}
		
		}, "Audio_Recorder_Thread" );
		
		recordingThread.start();
		
		return true;
	}
	
	private void RecordingProc()
    {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		synchronized( lock )
		{
			byte[] data = new byte[oneFrameBufSize];
			int bufferRead = 0;
	
			try
			{
				while ( isRecording )
				{
					bufferRead = audioRecord.read( data, 0, oneFrameBufSize );
				
					// Negative results become IllegalStateException, which ends the loop; the
					// finally block still sets isFinished and wakes Stop.
					if ( bufferRead == AudioRecord.ERROR_INVALID_OPERATION )
					    throw new IllegalStateException( "read() returned AudioRecord.ERROR_INVALID_OPERATION" );
				            
					else if ( bufferRead == AudioRecord.ERROR_BAD_VALUE)
					    throw new IllegalStateException( "read() returned AudioRecord.ERROR_BAD_VALUE" );
				            
					else if ( bufferRead < 0 )
					    throw new IllegalStateException( "read() returned " + bufferRead );
				
					// collect frames until the mic buffer is full, carrying any overflow into the next buffer
					int nRemain = 0;
				
					// For example, with 1000 bytes buffered and 640 read, 280 fill the buffer to
					// 1280, which is delivered, and the other 360 start the next buffer.
					if ( micBufferLen + bufferRead > micBufferSize )
					     nRemain = micBufferLen + bufferRead - micBufferSize;
				      
					System.arraycopy( data, 0, micBuffer, micBufferLen, bufferRead-nRemain );
					micBufferLen += bufferRead-nRemain;
				
					if ( micBufferLen == micBufferSize )
					{
						// The same micBuffer array is passed every time and refilled right after,
						// so a listener that keeps the data must copy it before returning.
						if ( captureInterface != null )
						    captureInterface.OnCaptureData( micBuffer );
					
						micBufferLen = 0;
					}
				
					if ( nRemain > 0 )
					{
						System.arraycopy( data, bufferRead-nRemain, micBuffer, 0, nRemain );
						micBufferLen = nRemain;
					}
				
				}
			}
			finally
			{
				isFinished = true;
			
				lock.notifyAll();
			}
		}
	}
	
	public boolean Stop()
    {
		// Returns at once when not recording, leaving audioRecord as it is.
		if ( !isRecording )
		    return true;
		
		isRecording = false;
		
		synchronized( lock )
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
			
	        try 
	        {
	        	// Runs only after the thread has stopped reading; the reference is then cleared so
	        	// the next Start creates a new AudioRecord.
	        	audioRecord.stop();
	        	audioRecord.release();
	        	audioRecord = null;
			}
	        catch (IllegalStateException e) 
	        {
				e.printStackTrace();
			}
		}
		
		return true;
	}
}
