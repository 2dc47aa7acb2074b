// The start command's entry (README): starts the app under Robolectric through Host, serves the
// content folder lepton.content with ContentServer, plays the page's calls read one per line from
// the file lepton.script, and prints the app's log, in which
// every script the app runs in the page is a line "I/LeptonPage: ...".
//
// Script lines: "wait <seconds>" lets frames run; "waitFor <text>" runs frames until the page got
// a script containing text after the previous line ran; "sayText <text>|<onend function source>"
// and "abortSpeech" are calls into leptontts; "consent allow" or "consent deny" answers the
// screen-capture consent screen the app asked for; "tap", "pause", "resume", "look", "sensor",
// "dialog", "quest" and "trigger" play the device's part (README); "#" starts a comment; any other
// line goes to leptonjs.exec.
// With lepton.vrserver=wifi|bluetooth a VR server stand-in serving the model lepton.vrmodel runs
// beside the app and prints what it receives; "server <command line>" and "serverPosition <object
// index> <x> <y> <z>" are its messages to the client.
package com.brivorio.android.lepton.host;

import android.opengl.Matrix;

import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeptonHost {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String content = System.getProperty("lepton.content");
		String script = System.getProperty("lepton.script");
		Map<String, String> settings = new HashMap<String, String>();
		String s = System.getProperty("lepton.settings", "");
		for (String kv : s.split(",")) {
			int eq = kv.indexOf('=');
			if (eq > 0) settings.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
		}
		int port = Integer.parseInt(System.getProperty("lepton.port", "0"));
		String vr = System.getProperty("lepton.vrserver", ""), model = System.getProperty("lepton.vrmodel");
		VRServer.WiFi wifi = vr.equals("wifi") ? new VRServer.WiFi(model) : null;
		if (wifi != null) settings.put("VR_SERVER", wifi.address());
		Host host = Host.start(content == null ? null : new File(content), port, settings);
		if (host.server != null) System.out.println("content server: " + host.server.getBaseUrl());
		VRServer server = vr.equals("bluetooth") ? new VRServer.Bluetooth(host.server.getBaseUrl(), "Tablet", model) : wifi;
		if (server != null) server.log = System.out;
		if (script != null) {
			BufferedReader in = new BufferedReader(new FileReader(script));
			String line;
			UI.TTSInterface tts = new UI.TTSInterface();
			int mark = 0;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("page> " + line);
				String[] w = line.split("\\s+");
				int from = mark;
				mark = Host.page().size();
				if (line.startsWith("wait ")) host.run(Double.parseDouble(line.substring(5)));
				else if (line.startsWith("waitFor ")) {
					if (!host.waitForPage(line.substring(8), from, 120)) System.out.println("page> timed out: " + line);
				} else if (line.startsWith("sayText ")) {
					String[] a = line.substring(8).split("\\|", 2);
					tts.sayText(a[0], a.length > 1 ? a[1] : "function none() {}");
				} else if (line.equals("abortSpeech")) tts.abortSpeech();
				else if (line.startsWith("consent ")) ShadowScreenCapture.answerConsent(Lepton.activity, line.endsWith("allow"));
				else if (line.startsWith("server ")) server.send(line.substring(7));
				else if (line.startsWith("serverPosition ")) {
					server.sendPosition(Integer.parseInt(w[1]), f(w[2]), f(w[3]), f(w[4]));
				} else if (w[0].equals("tap")) host.tap(f(w[1]), f(w[2]));
				else if (line.equals("pause")) host.activity.pause().stop();
				else if (line.equals("resume")) host.activity.restart().resume();
				else if (w[0].equals("look") || line.equals("trigger")) {
					if (!(line.equals("trigger") ? host.trigger() : host.headView(headView(f(w[1]), f(w[2]))))) System.out.println("page> nothing took the input: " + line);
				}
				else if (w[0].equals("sensor")) host.rotationVector(f(w[1]), f(w[2]), f(w[3]));
				else if (w[0].equals("dialog")) {
					if (!host.dialog(line.substring(7))) System.out.println("page> no dialog shows the button: " + line);
				} else if (w[0].equals("quest")) {
					boolean[] buttons = new boolean[7];
					for (int i = 0; i < 7; i++) buttons[i] = !w[i + 1].equals("0");
					QuestController.press(buttons);
					if (w.length > 9) QuestController.aim(f(w[8]), f(w[9]));
				} else host.exec(line);
				host.frame();
			}
			in.close();
		}
		host.run(Double.parseDouble(System.getProperty("lepton.tail", "2")));
		if (server != null) server.stop();
		host.stop();
	}

	private static float f(String s) {
		return Float.parseFloat(s);
	}

	/** The head-view matrix of a head turned right by yaw degrees, then tilted down by pitch degrees. */
	private static float[] headView(float yaw, float pitch) {
		float[] m = new float[16];
		Matrix.setRotateM(m, 0, yaw, 0, 1, 0);
		Matrix.rotateM(m, 0, pitch, 1, 0, 0);
		return m;
	}
}
