// Host stand-in for the device's text-to-speech engine. Robolectric's TextToSpeech shadow records
// what is spoken, but never reports the engine ready and never speaks. This shadow adds what the
// engine does: once bound it reports a successful start to the app's listener on the main thread,
// and an utterance lasts as long as reading its text aloud takes (CHARS_PER_SECOND, real time, the
// host's frame clock), queued after the speech in progress for QUEUE_ADD; isSpeaking() is true
// while it lasts, and stop() ends it at once.
package com.brivorio.android.lepton.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech {

	/** About 170 words a minute. */
	public static final double CHARS_PER_SECOND = 14;

	@RealObject
	private TextToSpeech tts;
	private boolean speaking;
	private long speakingUntil;

	@Implementation
	protected int initTts() {
		final TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(tts, "mInitListener");
		if (listener != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInit(TextToSpeech.SUCCESS);
			}
		});
		return TextToSpeech.SUCCESS;
	}

	@Implementation
	protected synchronized int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		int result = super.speak(text, queueMode, params, utteranceId);
		if (result != TextToSpeech.SUCCESS) return result;
		long start = queueMode == TextToSpeech.QUEUE_ADD && isSpeaking() ? speakingUntil : System.nanoTime();
		speakingUntil = start + (long) (text.length() / CHARS_PER_SECOND * 1e9);
		speaking = true;
		return result;
	}

	@Implementation
	protected synchronized boolean isSpeaking() {
		return speaking && System.nanoTime() - speakingUntil < 0;
	}

	@Implementation
	protected synchronized int stop() {
		speaking = false;
		return super.stop();
	}
}
