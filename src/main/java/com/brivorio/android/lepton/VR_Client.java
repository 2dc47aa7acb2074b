package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The VR client over Wi-Fi: takes commands from the VR server at Lepton.VR_SERVER (host:port) over
 * a TCP connection. Each message either way is a 4-byte big-endian length and that many bytes:
 * the same messages as over Bluetooth (text as UTF-8, binary object updates and the client's view
 * as Bluetooth encodes them).
 */
public class VR_Client {

	private static String TAG = "Lepton";

	public static boolean VR_MENU_MODE = false;

	private static Thread thread;
	private static DataOutputStream out;

	public VR_Client() {
		connect();
	}

	/** Opens the connection and reads the server's messages on a thread, unless one runs. */
	public static synchronized void connect() {
		if (thread != null && thread.isAlive()) return;
		thread = new Thread(new Runnable() {
			public void run() {
				receive();
			}
		});
		thread.start();
	}

	private static void receive() {
		Log.w(TAG, "VR client connects to " + Lepton.VR_SERVER);
		try {
			int colon = Lepton.VR_SERVER.lastIndexOf(':');
			Socket socket = new Socket(Lepton.VR_SERVER.substring(0, colon), Integer.parseInt(Lepton.VR_SERVER.substring(colon + 1)));
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				byte[] m = new byte[in.readInt()];
				in.readFully(m);
				if (m.length > 0 && m[0] <= 4) {
					Bluetooth.execBinaryEncoded(m, m.length);
					continue;
				}
				String s = new String(m, "UTF-8");
				Log.w(TAG, "VR client got: " + s);
				if (!s.equals("login")) UI.thisJSInterface.exec(s, false);
				else if (Lepton.MODEL == null) Bluetooth.sendToServer("lepton.requestModel", true, true);
			}
		} catch (Exception e) {
			Log.e(TAG, "VR server connection ended: " + e);
		}
		out = null;
	}

	/** Sends one message to the server; nothing without a connection. */
	public static synchronized void send(byte[] message) {
		if (out == null) return;
		try {
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "VR client send failed: " + e);
		}
	}
}
