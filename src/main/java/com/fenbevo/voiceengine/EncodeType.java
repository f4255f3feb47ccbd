/*
 * Maps the codec ids written into a voice file header to the two codecs, and finds an id's codec
 * by a linear scan over values().
 */
package com.fenbevo.voiceengine;

/**
 * The codec id stored in byte 1 of the file header.
 */
public enum EncodeType
{
	ACT_SPEEX( 4 ),
	ACT_SILK( 5 );
	
	private final int value;
	
	EncodeType( int value )
	{
		this.value = value;
	}
	
	public int Value()
	{
		return value;
	}
	
	/**
	 * Returns null for an id that names no codec.
	 */
	public static EncodeType FromValue( int value )
	{
		for ( EncodeType type : values() )
		{
			if ( type.value == value )
			    return type;
		}
		return null;
	}
}
