/*
 * Writes the recording file. Start creates the file and writes a 64-byte header. WriteTag appends
 * encoded packet data through a 20 KiB buffer and counts frames. Stop flushes the buffer, patches
 * the frame count into the header and closes the file. The layout matches what
 * AudioDataReader.Open parses. Calls go Start, any number of WriteTag, then Stop; after Stop,
 * WriteTag does nothing until the next Start.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AudioDataWriterClient
{
	private byte version = 1;
	private byte codecID = (byte)EncodeType.ACT_SILK.Value();
	private short samplerate = (short)PublicConstVar.DEFAULT_SAMPLERATE;
	private byte channel = (byte)PublicConstVar.DEFAULT_CHANNELS;
	/**
	 * Frame duration in milliseconds, stored in the header and used by GetFileLength.
	 */
	private byte framesize = (byte)PublicConstVar.TIME_PER_FRAME;
	
	private RandomAccessFile output = null;
	
	/**
	 * Ends at 6 after Start, which is the offset where Stop writes the frame count.
	 */
	private int headerinfosize = 0;
	private int framecount = 0;
	
	private final int maxSaveBufLen = 20*1024;
	private byte[] saveBuf = new byte[ maxSaveBufLen ];
	private int curSaveBufLen = 0;
	
	public AudioDataWriterClient()
    {
		super();
	}
	
	public void SetParam( EncodeType codecType, int freq )
    {
		// Must be called before Start, which copies these values into the header.
		this.codecID = (byte) codecType.Value();
		this.samplerate = (short) freq;
	}
	
	public int GetFileLength()
    {
		return ( framesize * framecount );
	}
	
	public boolean Start( String fileName )
    {	
		// create file
		try 
		{
			File writefile = new File( fileName );
			// An existing file is deleted so the "rw" open starts from an empty file instead of
			// overwriting it in place.
			if ( writefile.isFile() && writefile.exists() ) 
			    writefile.delete();
			    
			output = new RandomAccessFile( writefile, "rw" );
            Log.d( "AudioDataWriterClient", "success to create file" );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
            Log.d( "AudioDataWriterClient", "failed to create file" );
			return false;
		}
		
		// Reset so a second recording with the same object starts from zero.
		curSaveBufLen = 0;
		framecount = 0;
		
		// write header data
		byte[] header = new byte[ PublicConstVar.AUDIODATA_HEADER_SIZE ];
		
		// version 0
		headerinfosize = 0;
		
		header[ headerinfosize ] = version;
		headerinfosize += 1;
		
		// codec id 1
		header[ headerinfosize ] = codecID;
		headerinfosize += 1;
		
		// samplerate 2
		WriteShort( header, headerinfosize, samplerate );
		headerinfosize += 2;
		
		// channel 4
		header[ headerinfosize ] = channel;
		headerinfosize += 1;
		
		// framesize 5
		header[ headerinfosize ] = framesize;
		headerinfosize += 1;
		
		try 
		{
			// The whole 64-byte array is written, so bytes 6-7, reserved for the frame count, stay
			// zero until Stop.
			output.write(header);
		}
		catch( IOException e ) 
		{
			e.printStackTrace();
            Log.d( "AudioDataWriterClient", "failed to write header data" );
			Stop();
			return false;
		}
		
		return true;
	}
	
	public void Stop()
	{
		if ( output == null )
		    return;
		
		if ( curSaveBufLen > 0 )
		{
			try 
			{
				output.write( saveBuf, 0, curSaveBufLen );
				curSaveBufLen = 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
                Log.d( "AudioDataWriterClient", "failed to write audio data" );
			}
		}
		
		// frame count is stored in the header right after the fixed fields
		if ( framecount > 0 )
		{
			try
			{
				// Overwrites the two zero bytes at offset 6. With no frames they stay zero, which
				// AudioDataReader.Open rejects.
				output.seek( headerinfosize );
				
				byte[] data = new byte[2];
				
				WriteShort( data, 0, framecount );
				
				output.write(data);
			}
			catch (IOException e)
			{
				e.printStackTrace();
                Log.d( "AudioDataWriterClient", "failed to write audio data" );
			}
		}
		
		try 
		{
			output.close(); 
            Log.d( "AudioDataWriterClient", "success to close file" );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
            Log.d( "AudioDataWriterClient", "failed to close file" );
		}
		// Marks the client as closed, so later Stop and WriteTag calls return at once.
		output = null;
	}
	
	public void WriteTag( byte[] buf, int size, short frame_count )
	{
		if ( output == null )
		    return;
		
		// Flushes first when the new data would not fit; for example, 20000 bytes buffered plus
		// 600 new exceeds 20480. If that flush fails, the new data and its frames are dropped.
		if ( curSaveBufLen + size > maxSaveBufLen )
		{
			try 
			{
				output.write( saveBuf, 0, curSaveBufLen );
				curSaveBufLen = 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
                Log.d( "AudioDataWriterClient", "failed to write audio data" );
				return;
			}
		}
		
		System.arraycopy( buf, 0, saveBuf, curSaveBufLen, size );
		curSaveBufLen += size;
			
		framecount += frame_count;
	}
	
	/**
	 * Stores the low 16 bits little-endian, so 16000 becomes 0x80 0x3E.
	 */
	public static void WriteShort( byte[] data, int offset, int v )
    {
	    data[ offset ]   = (byte)( 0xff & v );
	    data[ offset+1 ] = (byte)( 0xff & v >>> 8 );
	}
	
	public static void WriteInt( byte[] data, int offset, int v )
    {
		data[ offset ]   = (byte)( 0xff & v );
		data[ offset+1 ] = (byte)( 0xff & v >>> 8 );
		data[ offset+2 ] = (byte)( 0xff & v >>> 16 );
		data[ offset+3 ] = (byte)( 0xff & v >>> 24 );
	}
	
	public static void WriteLong( byte[] data, int offset, long v )
    {
		data[ offset ]   = (byte)( 0xff & v );
		data[ offset+1 ] = (byte)( 0xff & v >>> 8 );
		data[ offset+2 ] = (byte)( 0xff & v >>> 16 );
		data[ offset+3 ] = (byte)( 0xff & v >>> 24 );
		data[ offset+4 ] = (byte)( 0xff & v >>> 32 );
		data[ offset+5 ] = (byte)( 0xff & v >>> 40 );
		data[ offset+6 ] = (byte)( 0xff & v >>> 48 );
		data[ offset+7 ] = (byte)( 0xff & v >>> 56 );
	}
	
	public static void WriteString( byte[] data, int offset, String v )
    {
		// getBytes uses the platform default charset; no terminator or length is written.
		byte[] str = v.getBytes();
		System.arraycopy( str, 0, data, offset, str.length );
	}
}
