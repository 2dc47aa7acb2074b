/*
 * Checks the app's speech bridge from the page's side. Each `sayText` carries the source of a page
 * function to run when speech ends. The test frames the `Host` until that call shows up in the
 * page log, and checks that an abort runs it only once. It then feeds synthesis callbacks straight
 * to the engine listener to check that the first of two queued utterances reaches an `AudioTrack`.
 * Last, it checks that `Host.stop` shuts the engine down.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.speech.tts.TextToSpeech;

import com.brivorio.android.lepton.host.Host;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void pageSpeaksAndItsOnendRunsOnceWhenSpeechEndsOrIsAborted() throws Exception {
		Host host = Host.start(MediaContent.write(folder.getRoot(), "index.html", "<html></html>"), null);
		assertTrue(host.waitForPage("function sayText", 60));
		UI.TTSInterface page = new UI.TTSInterface();
		page.sayText("Hello", "function done() { spoken++; }");
		host.frame();
		assertEquals("Hello", shadowOf(LeptonTTS.tts).getLastSpokenText());
		// `List.contains` compares whole entries, so this only proves that no script equal to
		// "done()" was run during the same frame as the speak call; the end callback comes later.
		assertFalse(Host.page().contains("done()"));
		assertTrue(host.waitForPage("done()", 5));

		page.sayText("Hello again, and a longer sentence", "function stopped() { }");
		host.frame();
		page.abortSpeech();
		// Frames go on for 0.3 s of real time, so an end event arriving after the abort would also
		// be logged before the count.
		host.run(0.3);
		// `Collections.frequency` counts exact entries: the abort and the speech's own end must
		// not both run the callback.
		assertEquals(1, Collections.frequency(Host.page(), "stopped()"));

		page.sayText("Hi", "function () { spoken--; }");
		// A function with no name is called by wrapping it in parentheses and invoking the result.
		assertTrue("an anonymous onend runs", host.waitForPage("(function () { spoken--; })()", 5));

		// The engine's audio of the first of two queued utterances is played.
		LeptonTTS.speak("One", "function one() { }", false);
		// This is read before the second speak, so it is the first utterance's id.
		String first = ReflectionHelpers.getStaticField(LeptonTTS.class, "currentUtteranceID");
		LeptonTTS.speak("Two", "function two() { }", false);
		int[] played = new int[1];
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played[0] += audio.length);
		LeptonTTS engineListener = ReflectionHelpers.getStaticField(LeptonTTS.class, "thisLeptonTTS");
		// At 16000 Hz, 16-bit mono, the 320 bytes below are 160 samples, which is 10 ms of audio.
		engineListener.onBeginSynthesis(first, 16000, AudioFormat.ENCODING_PCM_16BIT, 1);
		engineListener.onAudioAvailable(first, new byte[320]);
		assertEquals(320, played[0]);
		// The engine is held here so that the same instance can be checked after `stop`.
		TextToSpeech engine = LeptonTTS.tts;
		host.stop();
		assertTrue(shadowOf(engine).isShutdown());
	}
}
