/*
 * The native library "codec" behind Silk.java and Speex.java. The Java classes hold no handle,
 * so each codec keeps one state here, made by open and freed by close.
 * Speex is Debian's libspeex (codec) and libspeexdsp (preprocessor). No registry serves the SILK
 * SDK, so Silk's calls are done by libopus, whose voice mode is SILK-based: files are therefore
 * not SILK SDK streams, and 32000 Hz, which Opus does not take, fails to open.
 */
#include <jni.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>
#include <opus/opus.h>

#define MAX_SPEEX_FRAME 640

static void *speexEnc = NULL;
static void *speexDec = NULL;
static SpeexBits speexEncBits;
static SpeexBits speexDecBits;
static SpeexPreprocessState *speexPre = NULL;
static int speexFrameSize = 0;

static OpusEncoder *silkEnc = NULL;
static OpusDecoder *silkDec = NULL;

JNIEXPORT void JNICALL Java_com_fenbevo_voiceengine_Speex_close( JNIEnv *env, jobject obj )
{
	if ( speexEnc != NULL )
	{
		speex_encoder_destroy( speexEnc );
		speex_decoder_destroy( speexDec );
		speex_bits_destroy( &speexEncBits );
		speex_bits_destroy( &speexDecBits );
		speex_preprocess_state_destroy( speexPre );
	}
	speexEnc = NULL;
	speexDec = NULL;
	speexPre = NULL;
	speexFrameSize = 0;
}

/* The mode follows the rate, so that a codec frame is 20 ms: 8000 narrowband, 16000 wideband,
 * 32000 ultra-wideband. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_open( JNIEnv *env, jobject obj, jint sampleRate, jint quality )
{
	int modeID = sampleRate == 8000 ? SPEEX_MODEID_NB : sampleRate == 16000 ? SPEEX_MODEID_WB : SPEEX_MODEID_UWB;
	const SpeexMode *mode = speex_lib_get_mode( modeID );
	
	Java_com_fenbevo_voiceengine_Speex_close( env, obj );
	
	speexEnc = speex_encoder_init( mode );
	speexDec = speex_decoder_init( mode );
	speex_encoder_ctl( speexEnc, SPEEX_SET_QUALITY, &quality );
	speex_encoder_ctl( speexEnc, SPEEX_GET_FRAME_SIZE, &speexFrameSize );
	speex_bits_init( &speexEncBits );
	speex_bits_init( &speexDecBits );
	speexPre = speex_preprocess_state_init( speexFrameSize, sampleRate );
	
	return 0;
}

JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_getFrameSize( JNIEnv *env, jobject obj )
{
	return speexFrameSize;
}

/* Codes the one frame at in[offset] and returns its bytes. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_encode( JNIEnv *env, jobject obj, jshortArray in, jint offset, jbyteArray out )
{
	jshort pcm[ MAX_SPEEX_FRAME ];
	jbyte coded[ MAX_SPEEX_FRAME ];
	int outLen = (*env)->GetArrayLength( env, out );
	int len;
	
	if ( speexEnc == NULL || offset < 0 || offset + speexFrameSize > (*env)->GetArrayLength( env, in ) )
	    return -1;
	
	(*env)->GetShortArrayRegion( env, in, offset, speexFrameSize, pcm );
	speex_bits_reset( &speexEncBits );
	speex_encode_int( speexEnc, pcm, &speexEncBits );
	len = speex_bits_write( &speexEncBits, (char *) coded, outLen < MAX_SPEEX_FRAME ? outLen : MAX_SPEEX_FRAME );
	(*env)->SetByteArrayRegion( env, out, 0, len, coded );
	
	return len;
}

/* Decodes every frame in the packet that fits in out, and returns the samples. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_decode( JNIEnv *env, jobject obj, jbyteArray data, jshortArray out, jint size )
{
	jshort pcm[ MAX_SPEEX_FRAME ];
	int outLen = (*env)->GetArrayLength( env, out );
	int samples = 0;
	jbyte *coded;
	
	if ( speexDec == NULL || size < 1 || size > (*env)->GetArrayLength( env, data ) )
	    return -1;
	
	coded = (*env)->GetByteArrayElements( env, data, NULL );
	speex_bits_read_from( &speexDecBits, (char *) coded, size );
	(*env)->ReleaseByteArrayElements( env, data, coded, JNI_ABORT );
	
	while ( samples + speexFrameSize <= outLen && speex_decode_int( speexDec, &speexDecBits, pcm ) == 0 )
	{
		(*env)->SetShortArrayRegion( env, out, samples, speexFrameSize, pcm );
		samples += speexFrameSize;
	}
	
	return samples;
}

JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_setAGC( JNIEnv *env, jobject obj, jboolean enable, jfloat level )
{
	int on = enable;
	float agcLevel = level;
	
	if ( speexPre == NULL )
	    return -1;
	
	speex_preprocess_ctl( speexPre, SPEEX_PREPROCESS_SET_AGC, &on );
	return speex_preprocess_ctl( speexPre, SPEEX_PREPROCESS_SET_AGC_LEVEL, &agcLevel );
}

JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_setDenoise( JNIEnv *env, jobject obj, jboolean enable, jint noiseSuppress )
{
	int on = enable;
	int suppress = noiseSuppress;
	
	if ( speexPre == NULL )
	    return -1;
	
	speex_preprocess_ctl( speexPre, SPEEX_PREPROCESS_SET_DENOISE, &on );
	return speex_preprocess_ctl( speexPre, SPEEX_PREPROCESS_SET_NOISE_SUPPRESS, &suppress );
}

JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_setVAD( JNIEnv *env, jobject obj, jboolean enable )
{
	int on = enable;
	
	if ( speexPre == NULL )
	    return -1;
	
	return speex_preprocess_ctl( speexPre, SPEEX_PREPROCESS_SET_VAD, &on );
}

/* Runs the preprocessor in place on one codec frame; returns its voice activity (1 or 0). */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Speex_preprocess( JNIEnv *env, jobject obj, jshortArray data, jint len )
{
	jshort *pcm;
	int vad;
	
	if ( speexPre == NULL || len < speexFrameSize || len > (*env)->GetArrayLength( env, data ) )
	    return -1;
	
	pcm = (*env)->GetShortArrayElements( env, data, NULL );
	vad = speex_preprocess_run( speexPre, pcm );
	(*env)->ReleaseShortArrayElements( env, data, pcm, 0 );
	
	return vad;
}

JNIEXPORT void JNICALL Java_com_fenbevo_voiceengine_Silk_close( JNIEnv *env, jobject obj )
{
	if ( silkEnc != NULL )
	    opus_encoder_destroy( silkEnc );
	if ( silkDec != NULL )
	    opus_decoder_destroy( silkDec );
	silkEnc = NULL;
	silkDec = NULL;
}

/* Returns 0, or Opus's error code when the rate is not one that it takes. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Silk_open( JNIEnv *env, jobject obj, jint sampleRate, jint bitrate, jint complexity )
{
	int error = OPUS_OK;
	
	Java_com_fenbevo_voiceengine_Silk_close( env, obj );
	
	silkEnc = opus_encoder_create( sampleRate, 1, OPUS_APPLICATION_VOIP, &error );
	if ( error == OPUS_OK )
	    silkDec = opus_decoder_create( sampleRate, 1, &error );
	if ( error != OPUS_OK )
	{
		Java_com_fenbevo_voiceengine_Silk_close( env, obj );
		return error;
	}
	
	opus_encoder_ctl( silkEnc, OPUS_SET_BITRATE( bitrate ) );
	opus_encoder_ctl( silkEnc, OPUS_SET_COMPLEXITY( complexity ) );
	
	return 0;
}

/* Codes frameSize samples from in[offset] and returns the packet's bytes. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Silk_encode( JNIEnv *env, jobject obj, jshortArray in, jint offset, jbyteArray out, jint frameSize )
{
	jshort *pcm;
	jbyte *coded;
	int len;
	
	if ( silkEnc == NULL || offset < 0 || offset + frameSize > (*env)->GetArrayLength( env, in ) )
	    return -1;
	
	pcm = (*env)->GetShortArrayElements( env, in, NULL );
	coded = (*env)->GetByteArrayElements( env, out, NULL );
	len = opus_encode( silkEnc, pcm + offset, frameSize, (unsigned char *) coded, (*env)->GetArrayLength( env, out ) );
	(*env)->ReleaseByteArrayElements( env, out, coded, 0 );
	(*env)->ReleaseShortArrayElements( env, in, pcm, JNI_ABORT );
	
	return len;
}

/* Returns the decoded samples, or a negative Opus error code. */
JNIEXPORT jint JNICALL Java_com_fenbevo_voiceengine_Silk_decode( JNIEnv *env, jobject obj, jbyteArray data, jshortArray out, jint size )
{
	jbyte *coded;
	jshort *pcm;
	int samples;
	
	if ( silkDec == NULL || size < 1 || size > (*env)->GetArrayLength( env, data ) )
	    return -1;
	
	coded = (*env)->GetByteArrayElements( env, data, NULL );
	pcm = (*env)->GetShortArrayElements( env, out, NULL );
	samples = opus_decode( silkDec, (unsigned char *) coded, size, pcm, (*env)->GetArrayLength( env, out ), 0 );
	(*env)->ReleaseShortArrayElements( env, out, pcm, 0 );
	(*env)->ReleaseByteArrayElements( env, data, coded, JNI_ABORT );
	
	return samples;
}
