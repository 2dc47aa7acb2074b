/*
 * Checks a video playing on a model material through page commands. Play is asked for before the
 * model exists, and the test waits for the page's `videoStarted` callback. Volume and pause
 * commands, and the activity's pause and resume, drive the player's state. Advancing the main
 * looper by the clip's length fires its end, and the page gets `videoEnded`. Reloading the model
 * releases the player, and playing again on the same material releases the previous player.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.brivorio.android.lepton.host.Host;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTextureTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void videoPlaysOnAMaterialWithPauseVolumeAndEndEvents() throws Exception {
		// Names and contents alternate. "video" is 5 bytes, too short for one 8-byte MP4 box
		// header, so the `Host` gives it the length `VIDEO_MS`.
		MediaContent.write(folder.getRoot(), "index.html", "<html></html>",
				"screen.xml", "<model><object id='scene'/><material id='screen'/></model>", "clip.mp4", "video");
		Host host = Host.start(folder.getRoot(), null);
		assertTrue(host.waitForPage("loaded", 60));
		host.exec("playVideoTexture|screen|clip.mp4|false");
		host.exec("loadModel|screen.xml");
		// The play was asked for before `loadModel`, so it can only start once the model and its
		// material exist.
		assertTrue("postponed until the model loads", host.waitForPage("videoStarted('screen')", 10));
		// The player is private to the video texture and is read by reflection.
		MediaPlayer player = ReflectionHelpers.getField(Lepton.MODEL.materialsByName.get("screen").texture.videoTexture, "player");
		ShadowMediaPlayer shadow = shadowOf(player);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

		host.exec("setVideoVolume|screen|0.25");
		host.exec("pauseVideoTexture|screen|true");
		host.frame();
		assertEquals(0.25f, shadow.getLeftVolume(), 0);
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
		host.exec("pauseVideoTexture|screen|false");
		host.frame();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		// The activity's lifecycle pauses and resumes the player even though no page command did.
		host.activity.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
		host.activity.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

		// The end of playback is an event scheduled at the clip's length. Moving the looper's
		// clock by `VIDEO_MS` fires it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.VIDEO_MS));
		assertTrue(host.waitForPage("videoEnded('screen')", 5));
		// Reloading the model drops the old material, and the player goes to `END`.
		host.exec("loadModel|screen.xml");
		host.frame();
		assertEquals("released with its model", ShadowMediaPlayer.State.END, shadow.getState());

		host.exec("playVideoTexture|screen|clip.mp4|false");
		host.frame();
		// This is the first player of the new play, held so it can be checked after a second play
		// on the same material.
		MediaPlayer first = ReflectionHelpers.getField(Lepton.MODEL.materialsByName.get("screen").texture.videoTexture, "player");
		host.exec("playVideoTexture|screen|clip.mp4|true");
		host.frame();
		assertEquals("a replaced video is released", ShadowMediaPlayer.State.END, shadowOf(first).getState());
		host.stop();
	}
}
