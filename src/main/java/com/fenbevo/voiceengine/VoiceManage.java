/*
 * Runs one recording or playback session at a time. Open picks the mode from its flag: recording
 * builds an AudioDataWriter and a VoiceInput that get this object as their callback, and playback
 * builds an AudioDataReader that gets it too. Start needs a successful Open first. Stop clears
 * both the open and running flags, so a new Open must come before the next Start. The rate and
 * denoise settings take effect only when Open builds these objects, so changes after Open do not
 * reach the current session.
 */
package com.fenbevo.voiceengine;

import android.util.Log;

public class VoiceManage implements VoiceCallBack {

    private VoiceInput vinput = null;
    private AudioDataWriter audioWriter = null;
    private AudioDataReader audioReader = null;

    private PlayEventCallBack playEventCallback = null;
    private int samplerate = PublicConstVar.DEFAULT_SAMPLERATE;

    boolean isDenoise = false;
    boolean isRunning = false;
    boolean isRecord = false;
    boolean isOpen = false;

    /**
     * Only 8000 and 16000 are accepted; any other rate returns false and leaves the previous value
     * in place.
     */
    public boolean SetSamplerate(int freq)
    {
        if(freq == 16000 || freq == 8000){
            samplerate = freq;
            return true;
        }
        return false;
    }

    public void SetDenoise(boolean isNs)
    {
        isDenoise = isNs;
    }

    public void SetPlayEventCallBack(PlayEventCallBack cb)
    {
        playEventCallback = cb;
    }

    /**
     * Asks the writer when the last Open was for recording and the reader otherwise, returning 0
     * if that object does not exist.
     */
    public int GetFileLength()
    {
        if(isRecord) {
            if(audioWriter != null) {
                return audioWriter.GetFileLength();
            }
        }else {
            if(audioReader != null) {
                return audioReader.GetFileLength();
            }
        }
        return 0;
    }

    /**
     * Returns 0 whenever the session is not running, so a real value comes only between a
     * successful Start and the next Stop.
     */
    public int GetVolume()
    {
        if(!isRunning){
            return 0;
        }
        if(isRecord && audioWriter != null) {
            return audioWriter.GetVolume();
        }
        if(audioReader != null) {
            return audioReader.GetVolume();
        }
        return 0;
    }

    public boolean Open(boolean record, String filename)
    {
        // Calling Open again while open returns true without switching mode or file, even if
        // record or filename differ.
        if(isOpen) return true;
        isRecord = record;
        if(record) {
            audioWriter = new AudioDataWriter(samplerate);
            audioWriter.SetDenoise(isDenoise);
            // A failed writer Open returns before VoiceInput is created, so no capture object
            // exists and isOpen stays false.
            if(audioWriter.Open(filename) == false){
                return false;
            }
            vinput = new VoiceInput(samplerate, this);
        }else {
            audioReader = new AudioDataReader(this);
            if (audioReader.Open(filename) == false) {
                return false;
            }
        }
        isOpen = true;
        return true;
    }

    public boolean Start()
    {
        if(isOpen == false){
            return false;
        }
        if(isRunning) return true;

        if(isRecord) {
            if(audioWriter!=null && audioWriter.Start()==false){
                return false;
            }
            // If capture fails after the writer has started, Stop winds the writer back and also
            // clears isOpen, so the caller must Open again.
            if(vinput!=null && vinput.Start()==false){
                Stop();
                return false;
            }
        }else {
            if(audioReader!=null && audioReader.Start()==false){
                return false;
            }
        }
        isRunning = true;
        return true;
    }

    /**
     * Which branch runs depends on the mode set by the last Open. vinput is dropped so the next
     * recording Open builds a fresh one.
     */
    public synchronized void Stop()
    {
        if(isRecord) {
            if(vinput!=null) {
                vinput.Stop();
                vinput = null;
            }
            if(audioWriter!=null)
                audioWriter.Stop();
        }else {
            if(audioReader!=null)
                audioReader.Stop();
        }
        isOpen  = false;
        isRunning = false;
    }

    @Override
    public void OnCaptureData(byte[] audio)
    {
        if(audioWriter!=null) {
            audioWriter.PutData(audio, audio.length);
        }
    }

    @Override
    public void OnPlayingIsDone() {
        // Stop runs before the listener is told, so by the time PlayingIsAutoStop fires, GetVolume
        // already returns 0 and a new Open is accepted.
        Stop();
        Log.d("VoiceManage", "playEventCallback.PlayingIsAutoStop()");
        if(playEventCallback != null) {
            playEventCallback.PlayingIsAutoStop();
        }
    }
}
