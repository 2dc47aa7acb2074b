// The start command's entry (README): starts the app under Robolectric through Host, serves the
// content folder lepton.content with ContentServer, plays the page's calls read one per line from
// the file lepton.script, and prints the app's log, in which
// every script the app runs in the page is a line "I/LeptonPage: ...".
//
// Script lines: "wait <seconds>" lets frames run; "waitFor <text>" runs frames until the page got
// a script containing text; "sayText <text>|<onend function source>" and "abortSpeech" are calls
// into leptontts; "consent allow" or "consent deny" answers the screen-capture consent screen the
// app asked for; "#" starts a comment; any other line goes to leptonjs.exec.
// With lepton.vrserver=wifi|bluetooth a VR server stand-in serving the model lepton.vrmodel runs
// beside the app and prints what it receives; "server <command line>" and "serverPosition <object
// index> <x> <y> <z>" are its messages to the client.
package com.brivorio.android.lepton.host;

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
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				System.out.println("page> " + line);
				if (line.startsWith("wait ")) host.run(Double.parseDouble(line.substring(5)));
				else if (line.startsWith("waitFor ")) {
					if (!host.waitForPage(line.substring(8), 120)) System.out.println("page> timed out: " + line);
				} else if (line.startsWith("sayText ")) {
					String[] a = line.substring(8).split("\\|", 2);
					tts.sayText(a[0], a.length > 1 ? a[1] : "function none() {}");
				} else if (line.equals("abortSpeech")) tts.abortSpeech();
				else if (line.startsWith("consent ")) ShadowScreenCapture.answerConsent(Lepton.activity, line.endsWith("allow"));
				else if (line.startsWith("server ")) server.send(line.substring(7));
				else if (line.startsWith("serverPosition ")) {
					String[] a = line.split(" ");
					server.sendPosition(Integer.parseInt(a[1]), Float.parseFloat(a[2]), Float.parseFloat(a[3]), Float.parseFloat(a[4]));
				} else host.exec(line);
				host.frame();
			}
			in.close();
		}
		host.run(Double.parseDouble(System.getProperty("lepton.tail", "2")));
		if (server != null) server.stop();
		host.stop();
	}
}
