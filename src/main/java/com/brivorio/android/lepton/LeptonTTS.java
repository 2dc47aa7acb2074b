package com.brivorio.android.lepton;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;

// Class to provide Text-To-Speech (TTS) feature.
//
// installTTSAPI installs JavaScript functions in the webView
//     that wrap calls to LeptonTTS in Java.
//     When text is spoken it is spoken by TTS and the onend handler is called.

public class LeptonTTS
extends UtteranceProgressListener
implements TextToSpeech.OnInitListener, Runnable {
private static String TAG = "TTS";
private static boolean starting, started;
public static String onend;
public static TextToSpeech tts;
public static boolean ttsOK;
private AudioTrack track;
private static LeptonTTS thisLeptonTTS;
private static String currentUtteranceID;
private static int utterance; // utterance counter
private static int firstUtterance; // utterances before this number were flushed

LeptonTTS( Context context ) {
    track = null;
    Log.e(TAG,"Create LeptonTTS "+context);
    if ( ttsOK ) return;
    
    if ( Lepton.OCULUS_DEVICE ) {
        // Only here is the progress listener set, so onBeginSynthesis and onAudioAvailable run
        // only on this path.
        tts = new TextToSpeech(context, this,"com.google.android.tts");
        tts.setOnUtteranceProgressListener(this);        
    } else {
        tts = new TextToSpeech(context, this);        
    }
    thisLeptonTTS = this;
    List<TextToSpeech.EngineInfo> engines = tts.getEngines();
    Log.e(TAG,"LeptonTTS created. "+engines.size() + " TTS engines available.");
    for ( TextToSpeech.EngineInfo info : engines ) {
        Log.e(TAG, "TTS engine: '"+info.label+"' name:"+info.name );
    }
}

public void onInit( int status ) {
    Log.e(TAG,"LeptonTTS onInit status="+status);
    if ( status == TextToSpeech.SUCCESS ) {
        ttsOK = true;
        Log.w(TAG,"LeptonTTS initialized successfully");
    } else {
        Log.e(TAG,"LeptonTTS initialization failed");
        ttsOK = false;
    }
}

public static void installTTSAPI() {
    Log.e(TAG,"installTTSAPI called ttsOK="+ttsOK);
    if ( UI.webView==null ) {
        Log.e(TAG,"installTTSAPI ignored as WebView does not exist");
        return;
    }
    if ( !ttsOK ) {
        if ( Lepton.OCULUS_DEVICE ) {
            new LeptonTTS(Lepton.activity);
        } else {
            new LeptonTTS(VR_Activity.activity != null ? VR_Activity.activity : Lepton.activity);
        }
    }
    
    // Install the JavaScript API on a separate thread after a short delay
    new Thread(thisLeptonTTS).start();
}

public void run() {
    try {
        Thread.sleep(1000);
        // onInit may not have arrived within the one second, and then the JavaScript API is not
        // installed by this run.
        if ( ttsOK  && UI.webView != null ) {  // make sure WebView does not go away while booting thread
            UI.execute("function canSpeak() { return true; }");
            UI.execute("function abortSpeech() { leptontts.abortSpeech(); }");
            // onend.toString() hands speak the function source it parses.
            UI.execute("function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }");
            Log.w(TAG,"LeptonTTS API installed");
        }
    } catch (InterruptedException ie ) { System.err.println( ie ); };
}

public static void interrupt() {
    if ( ttsOK && tts != null && tts.isSpeaking() ) {
        tts.stop();
        started = false;
        Log.e(TAG,"LeptonTTS calls onend handler: "+onend);
        UI.execute(onend);
    }
}

/**
 * This must be polled. An utterance counts as started only once isSpeaking has been seen true, and
 * onend fires once when it later reads false.
 */
public static void checkForCompletion() {
    if ( tts == null || !ttsOK ) return;
    if ( starting && tts.isSpeaking() ) {
        starting = false;
        started = true;
    }
    if ( started && ( !tts.isSpeaking() )) {
        Log.e(TAG,"LeptonTTS calls onend handler: "+onend);
        UI.execute(onend);
        started = false;
    }
}

public static void shutdown() {
    if ( tts!= null ) tts.shutdown();
    tts = null;
    if ( thisLeptonTTS != null && thisLeptonTTS.track != null ) thisLeptonTTS.track.release();
    // This makes the next installTTSAPI build a new engine.
    ttsOK = false;
    Log.e(TAG,"LeptonTTS shutdown");
}

public static void speak( String text, String endCallback, Boolean flush ) {
    if ( ttsOK ) {
        // With a flush, the speech in progress never ends normally, so its handler is called now,
        // before onend is replaced.
        if ( flush && started && tts.isSpeaking() ) {
            Log.e(TAG,"LeptonTTS calls onend handler: "+onend);
            UI.execute(onend);
        }
        // extract the handler name that follows the 'function ' prefix.
        onend = endCallback.substring(9);
        // The callback arrives as JavaScript function source, and the handler is cut off at its
        // first space. For example "function done() { x(); }" loses its first 9 characters and
        // becomes "done()", which is later executed as a call. An anonymous function has no name,
        // so "function () { x(); }" is called in place: "(function () { x(); })()". A callback
        // shorter than 9 characters, or a named one with no space after the prefix, throws here.
        onend = endCallback.matches("(?s)function\\s*\\(.*") ? "(" + endCallback + ")()" : onend.substring(0,onend.indexOf(" "));
        Log.e(TAG,"LeptonTTS speak: "+text);
        // This gives a unique id per speak call: "ID0", "ID1", and so on.
        if ( flush ) firstUtterance = utterance;
        currentUtteranceID = "ID"+(utterance++);
        if ( flush ) {
            tts.speak( text, TextToSpeech.QUEUE_FLUSH, null, currentUtteranceID );
        } else {
            tts.speak( text, TextToSpeech.QUEUE_ADD, null, currentUtteranceID );
        }
        starting = true;
    }
}

public void onAudioAvailable(String utteranceId, byte[] audio) {
    // The else branch relies on onBeginSynthesis having already created track.
    if ( currentUtteranceID != null && Integer.parseInt(utteranceId.substring(2)) < firstUtterance ) {
        // audio of a flushed utterance: discard what is buffered.
        if ( track != null ) track.flush();
    } else // play audio of the current or a queued utteranceID
        track.write(audio, 0, audio.length);
    }

public void onBeginSynthesis( String utteranceId, int sampleRateInHz, int audioFormat, int channelCount ) {
    Log.w(TAG,"***** onBeginSynthesis format="+audioFormat+"  channels="+channelCount );
    if ( audioFormat == AudioFormat.ENCODING_PCM_8BIT ) Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_8BIT");
    if ( audioFormat == AudioFormat.ENCODING_PCM_16BIT ) Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_16BIT");
    if ( audioFormat == AudioFormat.ENCODING_PCM_FLOAT ) Log.w(TAG,"***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_FLOAT");
    int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz,
    AudioFormat.CHANNEL_OUT_MONO,
    audioFormat);
    // The AudioTrack is built once, at the first utterance's sample rate. Later utterances only
    // flush it.
    if ( track == null ) {
        track = new AudioTrack(
        AudioManager.STREAM_MUSIC,
        sampleRateInHz,
        AudioFormat.CHANNEL_OUT_MONO,
        audioFormat,
        bufferSize,
        AudioTrack.MODE_STREAM
        );
        track.play();
        Log.w(TAG,"***** AudioTrack created" );
    } else track.flush();
}

public void onDone(String utteranceId) {
    Log.w(TAG,"***** onDone");
}

public void onError(String utteranceId) {
    Log.w(TAG,"***** onError ");
}

public void onError(java.lang.String utteranceId, int errorCode) {
    Log.w(TAG,"***** onError "+errorCode);
}

public void onRangeStart(String utteranceId, int start, int end, int frame) {
}

public void onStart(String utteranceId) {
}

public void onStop(String utteranceId,boolean interrupted) {
}

};
