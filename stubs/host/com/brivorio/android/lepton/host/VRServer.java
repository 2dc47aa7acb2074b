// Stand-in for the VR server, another machine (the app showing the same model on a tablet) that a
// VR client takes its commands from. It plays the peer's side of the protocol, over Bluetooth LE
// through Robolectric's Bluetooth shadows (VRServer.Bluetooth) or over Wi-Fi on 127.0.0.1
// (VRServer.WiFi): it greets a client that subscribes with "login", answers "lepton.requestModel"
// with "loadModel|<model>", sends the text commands and binary setPosition updates it is given, and
// keeps what the client sends (text, and the client's view as binary). Nothing more.
package com.brivorio.android.lepton.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public abstract class VRServer {

	/** What the client sent, in order. */
	public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
	/** Where each message the client sends is printed (text as is, binary as its command and size); none if null. */
	public PrintStream log;
	private final String model;

	protected VRServer(String model) {
		this.model = model;
	}

	/** Sends one message to the client. */
	protected abstract void send(byte[] message);

	public void send(String command) {
		send(command.getBytes(StandardCharsets.UTF_8));
	}

	/** setPosition of the object at the 1-based index of the model's objects. */
	public void sendPosition(int index, float x, float y, float z) {
		ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 0).put((byte) (index >> 8)).put((byte) index).put((byte) 0).putFloat(x).putFloat(y).putFloat(z);
		send(b.array());
	}

	/** Whether the client sent the text. */
	public boolean got(String text) {
		synchronized (received) {
			for (byte[] m : received) if (new String(m, StandardCharsets.UTF_8).equals(text)) return true;
		}
		return false;
	}

	protected void receive(byte[] message) {
		received.add(message);
		String text = new String(message, StandardCharsets.UTF_8);
		if (log != null) log.println("VR server got: " + (message.length > 0 && message[0] <= 4 ? "binary command " + message[0] + ", " + message.length + " bytes" : text));
		if (text.equals("lepton.requestModel")) send("loadModel|" + model);
	}

	public abstract void stop() throws IOException;

	/**
	 * The server over Bluetooth LE: a device that advertises the service with the UUID the client
	 * derives from BASE_URL and serves it: a write characteristic, then a notify characteristic whose
	 * messages go out in 20-byte notifications, the last one shorter.
	 */
	public static class Bluetooth extends VRServer implements Runnable {

		private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
		private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		private final BluetoothDevice device;
		private final BluetoothGattService service;
		private final BluetoothGattCharacteristic notify;
		private final ScanResult advertisement;
		private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
		private volatile BluetoothGatt gatt;
		private volatile boolean connected, subscribed, running = true;

		public Bluetooth(String baseUrl, String name, String model) {
			super(model);
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
			shadowOf(adapter).setEnabled(true);
			String segment = baseUrl.substring(baseUrl.lastIndexOf('/') + 1);
			service = new BluetoothGattService(uuid(segment, 0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
			service.addCharacteristic(new BluetoothGattCharacteristic(uuid(segment, 1), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
				@Override
				public boolean setValue(byte[] value) {
					writes.add(value);
					return super.setValue(value);
				}
			});
			notify = new BluetoothGattCharacteristic(uuid(segment, 2), BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE) {
				@Override
				public boolean setValue(byte[] value) {
					subscribed = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					return super.setValue(value);
				}
			});
			service.addCharacteristic(notify);
			device = adapter.getRemoteDevice("00:11:22:33:44:55");
			shadowOf(device).setName(name);
			shadowOf(device).setGattConnectionInterceptor(g -> {
				ShadowBluetoothGatt s = shadowOf(g);
				s.addDiscoverableService(service);
				s.allowCharacteristicNotification(notify);
				gatt = g;
			});
			// advertising data: the complete 128-bit service UUID (little-endian) and the name
			ByteBuffer record = ByteBuffer.allocate(20 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
			UUID u = service.getUuid();
			record.put((byte) 17).put((byte) 7).putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits());
			record.put((byte) (name.length() + 1)).put((byte) 9).put(name.getBytes(StandardCharsets.UTF_8));
			advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
			new Thread(this).start();
		}

		/** The client's UUIDs: hex of the BASE_URL's last segment's characters, as Bluetooth makes them. */
		private static UUID uuid(String segment, int offset) {
			byte[] b = segment.getBytes(StandardCharsets.UTF_8);
			String s = String.format("%x%x%x%x-", b[0], b[1], b[2], b[3] + offset);
			if (b.length < 16) s += String.format("00%x-00%x-00%x-000000000000", b[5], b[6], b[7]);
			else s += String.format("%x%x-%x%x-%x%x-%x%x%x%x%x%x", b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
			return UUID.fromString(s);
		}

		public void run() {
			while (running) {
				if (gatt == null) advertise();
				else if (!connected) {
					connected = true;
					shadowOf(gatt).notifyConnection(device.getAddress());
				}
				if (subscribed) {
					subscribed = false;
					send("login");
				}
				while (!writes.isEmpty()) receive(writes.remove(0));
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		/** Scans that look for the service get the advertisement, on the main thread as Android gives it. */
		private void advertise() {
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner == null) return;
			for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
				for (ScanFilter f : scan.scanFilters()) {
					if (scan.scanCallback() == null || !f.matches(advertisement)) continue;
					new Handler(Looper.getMainLooper()).post(() -> scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement));
				}
			}
		}

		@Override
		protected synchronized void send(byte[] message) {
			for (int i = 0; i <= message.length; i += 20) {
				notify.setValue(Arrays.copyOfRange(message, i, Math.min(message.length, i + 20)));
				shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
			}
		}

		public void stop() {
			running = false;
		}
	}

	/** The server over Wi-Fi: one client on a socket of 127.0.0.1, messages as VR_Client frames them. */
	public static class WiFi extends VRServer implements Runnable {

		private final ServerSocket server;
		private DataOutputStream out;

		public WiFi(String model) throws IOException {
			super(model);
			server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			new Thread(this).start();
		}

		/** host:port, the client's VR_SERVER setting. */
		public String address() {
			return "127.0.0.1:" + server.getLocalPort();
		}

		public void run() {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				synchronized (this) {
					out = new DataOutputStream(socket.getOutputStream());
				}
				send("login");
				while (true) {
					byte[] m = new byte[in.readInt()];
					in.readFully(m);
					receive(m);
				}
			} catch (IOException e) {
			}
		}

		@Override
		protected synchronized void send(byte[] message) {
			try {
				out.writeInt(message.length);
				out.write(message);
				out.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void stop() throws IOException {
			server.close();
		}
	}
}
