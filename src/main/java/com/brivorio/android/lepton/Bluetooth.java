/*
 * Connects this VR client to a server, either over Bluetooth Low Energy or, when Wi-Fi is chosen,
 * by handing messages to VR_Client. init derives a service UUID and two characteristic UUIDs from
 * the last segment of BASE_URL, scans for devices advertising that service, and lists them in a VR
 * menu; handleMenuItem then connects, and the GATT Callback discovers services and subscribes to
 * notifications. Outgoing messages go through sendToServer into writeQueue, and WriteThread sends
 * one item every 30 ms. Incoming notifications are joined in Callback until a chunk shorter than
 * 20 bytes arrives, then run as a binary object update or as a text script. All state is static,
 * and handleMenuItem reads the menu field that the menu-building methods set.
 */
package com.brivorio.android.lepton;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class Bluetooth {

    public static String TAG = "Lepton";

    /**
     * Set by search and cleared once notifications are set up; while AUTO_RECONNECT is on, it adds
     * a "connection lost" prefix to the scanning dialog.
     */
    private static boolean BLUETOOTH_CONNECTION_LOST = false;
    /**
     * Chooses the 12-float matrix format in sendClientModelView when QUATERNIONS is false.
     */
    public static boolean INTERPOLATE_FP = true;
    public static boolean QUATERNIONS = false;
    /**
     * Only picks the write property of the characteristic built in init; onServicesDiscovered
     * replaces that object with the server's own characteristic.
     */
    public static boolean NO_WRITE_RESPONSE = false;
    /**
     * Holds only the newest pose message. Each new pose overwrites it, and WriteThread sends it
     * only when writeQueue is empty.
     */
    static private byte[] lastClientModelView = null;

    static private BluetoothGatt bluetoothGatt = null;
    static private BluetoothAdapter bluetoothAdapter = null;
    static private BluetoothAdapter.LeScanCallback leScanCallback = null;
    static private BluetoothGattCharacteristic writeCharacteristic = null;
    static private String writeCharacteristicUUID = null;
    static private BluetoothGattCharacteristic notifyCharacteristic = null;
    static private String notifyCharacteristicUUID = null;
    static private BluetoothLeScanner scanner = null;
    private static Handler handler = null;
    private static boolean scanning = false;
    private static Callback bluetoothCallback = null;
    private static boolean SUBSCRIBED = false;
    /**
     * Nothing shown here sets this, so it stays false. It gates the response-timeout dialog, the
     * send-failure dialog and the automatic rescan.
     */
    private static boolean AUTO_RECONNECT = false;
    /**
     * Value of Lepton.getTime() when the scan started; compared against SCANNING_TIMEOUT, which is
     * in seconds.
     */
    private static double SCANNING_START_TIME = 0.0;

    private static final long SCAN_PERIOD = 10000;

    /**
     * Standard Client Characteristic Configuration descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * to it tells the server to send notifications.
     */
    private static final String CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * FIFO of text messages. Vector is synchronized, and WriteThread removes the head only after a
     * successful write, so a failed write is retried in order.
     */
    static private Vector<byte[]> writeQueue = new Vector<byte[]>();

    public static boolean SHOW_INIT_MENU = false;

    /**
     * Records which menu is on screen, so handleMenuItem knows what an item index means.
     */
    enum MENU {

        NONE,
        CONNECTION_MENU_MODE,
        DEVICE_MENU_MODE,
        RESCAN_MENU_MODE

    }

    public static MENU menu = MENU.NONE;

    /**
     * Item 0 chooses Wi-Fi and item 1 chooses Bluetooth, matching the branches in handleMenuItem.
     */
    public static void connectionMenu() {

        Log.w(TAG, "Show Connection menu");

        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f,  0, 0, 0, new String[]{"Connect over WiFi", "Connect over Bluetooth"}, "Arial", 32);

        VR_Client.VR_MENU_MODE = true;

        menu = MENU.CONNECTION_MENU_MODE;

    }

    /**
     * The menu has a single item, so choosing it restarts the scan.
     */
    public static void rescanMenu() {

        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f,  0, 0, 0, new String[]{"Ensure the app is running on iPAD in 3D view and RESTART SCAN"}, "Arial", 32);

        VR_Client.VR_MENU_MODE = true;

        menu = MENU.RESCAN_MENU_MODE;

    }

    /**
     * n is the index of the chosen item in the menu currently shown. menu is reset to NONE before
     * acting, so a second call for the same choice matches no case and does nothing.
     */
    public static void handleMenuItem(int n) {

        Log.w(TAG, "***** Handle menu item " + n + " of " + menu);

        LeptonVRDialog.dismissVRDialog();

        switch (menu) {

            case CONNECTION_MENU_MODE:

                menu = MENU.NONE;

                VR_Client.VR_MENU_MODE = false;

                // Any index other than 0 selects Bluetooth.
                if (n==0) { // WiFi

                    Lepton.BLUETOOTH_ENABLED = false;

                    new VR_Client();

                    VR_Client.connect();

                }
                else { // Bluetooth
                    Lepton.BLUETOOTH_ENABLED = true;

                    // On later calls init finds the adapter already set and goes through search
                    // instead of setting up again.
                    Bluetooth.init();
                }

                break;

            case DEVICE_MENU_MODE:

                menu = MENU.NONE;

                // Labels were built in matchedDevices order and the list is cleared only by the
                // next scan, so index n names the same device; for example, n=1 selects the second
                // device found.
                matchedDevice = matchedDevices.elementAt(n);

                reconnect();

            break;

            case RESCAN_MENU_MODE:

                menu = MENU.NONE;

                // This is the last case, so no break is needed.
                Bluetooth.startScan();

        }
    }

    /**
     * Only the middle message passes addTimeout=true, so the response timer starts on it; the next
     * incoming notification clears the timer.
     */
    static public void requestSceneState() {

        sendToServer("lepton.fireEvent('vrDisplayOn(true,OculusQuest)')");

        sendToServer("lepton.requestSceneState", true, true);

        sendToServer("lepton.fireEvent('vrStable')");
    }

    /**
     * Filled by ScanResults without duplicates; BluetoothDevice equality compares addresses.
     */
    static private Vector<BluetoothDevice> matchedDevices = new Vector<BluetoothDevice>();
    static private BluetoothDevice matchedDevice = null;
    static private ScanResults scanResults;
    static private int REQUEST_ENABLE_BT = 1;

    /**
     * Clears earlier results, filters on the service UUID Lepton.UUID and scans in low-latency
     * mode. It records the start time for the 2-second checks in ScanResults and WriteThread.
     */
    private static void startScan() {

        Log.w(TAG, "Bluetooth start scanning");

        LeptonVRDialog.createVRDialog(0, 0, 0, 0, 1, 0, (AUTO_RECONNECT && BLUETOOTH_CONNECTION_LOST ? "Bluetooth connection lost. " : "") + "Scanning for VR servers available over Bluetooth", "Arial", 32);

        matchedDevice = null;

        matchedDevices.clear();

        scanner = bluetoothAdapter.getBluetoothLeScanner();

        // getBluetoothLeScanner returns null while the adapter is off, which can happen right
        // after init asks the user to turn it on.
        if (scanner == null) { rescanMenu(); return; } // Bluetooth is off: scan again once it is on

        ScanSettings scansettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        ScanFilter.Builder scanfilterbuilder = new ScanFilter.Builder();

        scanfilterbuilder.setServiceUuid(ParcelUuid.fromString(Lepton.UUID));

        Vector<ScanFilter> scanfilters = new Vector();

        scanfilters.add(scanfilterbuilder.build());

        // The callback instance is kept so that stopScan can pass the same object back to the
        // scanner.
        scanner.startScan(scanfilters, scansettings, scanResults = new ScanResults());

        SCANNING_START_TIME = Lepton.getTime();

    }

    /**
     * The first call sets up UUIDs, the adapter, the scan and the write thread. It returns false
     * only when there is no Bluetooth adapter; that case leaves bluetoothAdapter null, so a later
     * call tries again.
     */
    public static boolean init() {

        if (bluetoothAdapter != null) {
            search(); // Launch search again
            return true;
        }

        // Offsets 0, 1 and 2 add to the fourth byte only, so the service, write and notify UUIDs
        // differ in their first group alone.
        Lepton.UUID = uuidFromBaseURL(0);
        writeCharacteristicUUID = uuidFromBaseURL(1);
        writeCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(writeCharacteristicUUID), NO_WRITE_RESPONSE ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristicUUID = uuidFromBaseURL(2);
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(notifyCharacteristicUUID), (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ), BluetoothGattCharacteristic.PERMISSION_READ);

        Log.w(TAG, "UUID from BASE_URL: " + Lepton.UUID);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {

            Log.w(TAG, "Device does not support Bluetooth");

            return false;
        }
        else {

            Log.w(TAG, "Device supports Bluetooth");


            // The enable request is asynchronous and the scan starts anyway; if the scanner is
            // still missing, startScan shows the rescan menu.
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                Lepton.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else
            {
                Log.w(TAG, "Bluetooth is enabled");
            }
        }

        startScan();

        // Started once, because every later init call returns early through search.
        new Thread(new WriteThread()).start();

        return true;
    }

    /**
     * Disconnects, empties the queue and unloads the model, in that order, before scanning again,
     * so no stale messages or objects remain for the new server.
     */
    static private void search() {

        BLUETOOTH_CONNECTION_LOST = true;

        LeptonVRDialog.dismissVRDialog();

        clearAll();

        startScan();

        LeptonVRImage.currentDialogTheta = 0;

    }

    /**
     * Takes the text after the last '/' and appends each character's byte as hex, adding offset to
     * the fourth byte. For example, with a fourth character 'a' (0x61) and offset 1 the group ends
     * in "62". Each ASCII character gives two hex digits, so 16 characters fill the 8-4-4-4-12
     * layout. At least 8 characters are needed, or the byte array index goes out of range.
     */
    static private String uuidFromBaseURL(int offset) {

        int p0 = ContentManagerQS.BASE_URL.lastIndexOf("/");

        String hexBaseURL = ContentManagerQS.BASE_URL.substring(p0+1);

        byte[] b = hexBaseURL.getBytes();

        StringBuffer sb = new StringBuffer();

        sb.append(Integer.toHexString(b[0]));
        sb.append(Integer.toHexString(b[1]));
        sb.append(Integer.toHexString(b[2]));
        sb.append(Integer.toHexString(b[3]+offset));
        sb.append("-");
        // For fewer than 16 characters, bytes 5 to 7 each fill a middle group after "00", and the
        // last group is all zeros.
        if (hexBaseURL.length()<16) {
            sb.append("00");
            sb.append(Integer.toHexString(b[5]));
            sb.append("-");
            sb.append("00");
            sb.append(Integer.toHexString(b[6]));
            sb.append("-");
            sb.append("00");
            sb.append(Integer.toHexString(b[7]));
            sb.append("-000000000000");
        }
        else
        {
            sb.append(Integer.toHexString(b[4]));
            sb.append(Integer.toHexString(b[5]));
            sb.append("-");
            sb.append(Integer.toHexString(b[6]));
            sb.append(Integer.toHexString(b[7]));
            sb.append("-");
            sb.append(Integer.toHexString(b[8]));
            sb.append(Integer.toHexString(b[9]));
            sb.append("-");
            sb.append(Integer.toHexString(b[10]));
            sb.append(Integer.toHexString(b[11]));
            sb.append(Integer.toHexString(b[12]));
            sb.append(Integer.toHexString(b[13]));
            sb.append(Integer.toHexString(b[14]));
            sb.append(Integer.toHexString(b[15]));
        }

        return sb.toString();
    }

    public static void sendToServer(String s) {
        // forceSend=true lets text messages bypass the wait for the previous write to complete.
        sendToServer(s, true, false);
    }

    /**
     * True from an accepted write until onCharacteristicWrite; while it is true, non-forced
     * messages are dropped.
     */
    private static boolean LAST_SENT_MSG = false;

    /**
     * Zero means no response is awaited. It is set only for addTimeout messages and cleared by
     * every notification.
     */
    private static double LAST_SENT_TIME = 0.0;

    /**
     * Also sets the send-failure limits in WriteThread: 2.0*1000/30 ≈ 66.7, so the 67th
     * consecutive failure shows a dialog, and past 133.3 a new search starts.
     */
    private static double WRITE_TIMEOUT = 2.0; // seconds

    static public synchronized void sendToServer(String s, boolean forceSend, boolean addTimeout) {

        Log.w(TAG, "Bluetooth sendToServer: " + s);

        sendToServer(s.getBytes(), forceSend);

        // Stamped after queuing, so the 2-second window runs from the moment the message was
        // handed over.
        if (addTimeout) LAST_SENT_TIME = Lepton.getTime();

    }

    public static synchronized void sendToServer(byte[] binaryMessage, boolean forceSend) {

        // With Bluetooth off, every message goes straight to the Wi-Fi client, with no queue or
        // timeout.
        if (!Lepton.BLUETOOTH_ENABLED) { VR_Client.send(binaryMessage); return; } // the Wi-Fi client

        double time = Lepton.getTime();

        // Only shows a dialog; the message is still handled below, and the flag is cleared by the
        // next notification.
        if ((LAST_SENT_TIME>0) && AUTO_RECONNECT && (time-LAST_SENT_TIME > WRITE_TIMEOUT)) {

            Log.e(TAG, "***** Timeout on response!");

            LeptonVRImage.currentDialogTheta = 0;

            VR_SERVER_NOT_RESPONDING = true;

            if (LeptonVRDialog.dialog == null)
                LeptonVRDialog.createVRDialog(1, 1, 1, 1, 0, 0, "VR server does not respond. Please ensure it is running and in 3D View", "Arial", 32);

        }

        // A first byte of 2 or less marks a pose message. It is cloned because sendClientModelView
        // reuses its buffer, and only the latest pose is kept.
        if (binaryMessage[0]<=2) {

            Bluetooth.lastClientModelView = binaryMessage.clone(); // Client Model View is a single message; the caller refills its buffer

        }
        else if (LAST_SENT_MSG && !forceSend) {
            // DO NOT SEND - WE ARE STILL WAITING ON THE LAST MESSAGE TO BE SERVED
        }
        else {

            // Gated messages are dropped, not deferred; only messages reaching this branch are
            // sent.
            writeQueue.add(binaryMessage);

            Log.w(TAG, "Bluetooth put " + str(binaryMessage) + " into writeQueue LAST_SENT_MSG=" + LAST_SENT_MSG + " length="+writeQueue.size());

        }
    }

    /**
     * Pose messages are binary, so only their length is logged.
     */
    private static String str(byte[] message) {

        if (message[0]<=2) {
            return message.length+" bytes";
        }
        else {

            return new String(message);
        }

    }

    /**
     * Called from WriteThread. It returns false when not connected or when the stack rejects the
     * write, for example while another GATT operation is pending. It shares the class lock with
     * sendToServer.
     */
    public static synchronized boolean sendBytesToServer(byte[] message) {

        if (bluetoothGatt == null) {


            return false;
        }

        writeCharacteristic.setValue(message);

        boolean written = bluetoothGatt.writeCharacteristic(writeCharacteristic);

        if (message[0]>2) Log.w(TAG, "Bluetooth sendToServer: " + str(message) + " OK=" + written);

        if (written) {
            // Stays true until onCharacteristicWrite confirms this write.
            LAST_SENT_MSG = true;
        }

        return written;
    }

    /**
     * Allocated on first use, then cleared and refilled on each call; sendToServer clones its
     * array, so reuse does not corrupt a queued pose.
     */
    static private ByteBuffer fb = null;

    /**
     * Sends the view pose either as a quaternion plus translation (type 2) or as the top three
     * matrix rows (type 1). ByteBuffer writes floats in its default big-endian order.
     */
    public static void sendClientModelView(float[] viewMatrix) {

        if (QUATERNIONS) {

            // 29 bytes: one type byte plus seven 4-byte floats.
            if (fb == null) fb = ByteBuffer.allocate(29);

            ((Buffer) fb).clear();

            fb.put((byte) 2);

            // Construct a quaternion from rotational elements of View Matrix (the 3 x 3 matrix (0,0) to (2,2))

            float w = (float)Math.sqrt((1 + viewMatrix[0] + viewMatrix[5] + viewMatrix[10]) ) / 2f;
            // w = sqrt(1 + trace)/2 from the 3x3 rotation block. For the identity, the trace is 3,
            // so w = 1 and x = y = z = 0.
            float w4 = 4 * w;
            float x = (viewMatrix[6] - viewMatrix[9]) / w4;
            float y = (viewMatrix[8] - viewMatrix[2]) / w4;
            float z = (viewMatrix[1] - viewMatrix[4]) / w4;

            fb.putFloat(w);
            fb.putFloat(x);
            fb.putFloat(y);
            fb.putFloat(z);

            // Entries 12 to 14 hold the translation in the index layout the code reads.
            fb.putFloat(viewMatrix[12]);
            fb.putFloat(viewMatrix[13]);
            fb.putFloat(viewMatrix[14]);

        }

    else if (INTERPOLATE_FP)
        {

            // The type byte and 12 floats fill 49 bytes; the 50-byte array is sent whole.
            if (fb == null) fb = ByteBuffer.allocate(50);

            ((Buffer) fb).clear();

            fb.put((byte) 1);
            // Indices step by 4, so each group of four forms one row of the matrix the code reads;
            // the bottom row is not sent.
            fb.putFloat(viewMatrix[0]);
            fb.putFloat(viewMatrix[4]);
            fb.putFloat(viewMatrix[8]);
            fb.putFloat(viewMatrix[12]);
            fb.putFloat(viewMatrix[1]);
            fb.putFloat(viewMatrix[5]);
            fb.putFloat(viewMatrix[9]);
            fb.putFloat(viewMatrix[13]);
            fb.putFloat(viewMatrix[2]);
            fb.putFloat(viewMatrix[6]);
            fb.putFloat(viewMatrix[10]);
            fb.putFloat(viewMatrix[14]);

        }

        // The first byte is 1 or 2, so sendToServer stores this as the latest pose and forceSend
        // has no effect.
        sendToServer(fb.array(), false);
    }

    /**
     * Layout: byte 0 is the command, bytes 1 and 2 are a big-endian one-based object index, byte 3
     * is not read, and little-endian floats start at byte 4.
     */
    static void execBinaryEncoded(byte[] b, int length) {

        ByteBuffer bb = null;

        // For example, b[1]=0x01 and b[2]=0x02 give 258, which becomes zero-based index 257 below.
        int main_index = (b[1] & 0xff) << 8 | (b[2] & 0xff);

        if (main_index >= Lepton.MODEL.objectsVector.size() + 1) {

            Log.e(TAG, "Still ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + main_index);

            return;

        }

        main_index--; // Indices received are one-based

        LeptonObject object = Lepton.MODEL.objectsVector.get(main_index);

        bb = ByteBuffer.wrap(b);

        bb.order(ByteOrder.LITTLE_ENDIAN);

        FloatBuffer fb = bb.asFloatBuffer();

        // The first float spans bytes 0 to 3, the header.
        fb.get(); // Skip the command and index header

        if (object!=null) {

            // Commands 0 to 3 are applied; any other command falls to default and is ignored.
            switch (b[0]) {

                case 0: // setPosition
                    float Px = fb.get();
                    float Py = fb.get();
                    float Pz = fb.get();

                    Log.w(TAG, "Bluetooth got setPosition " + main_index + " " + Px + " " + Py + " " + Pz);

                    LeptonObject.setPosition(object.objID, Px, Py, Pz, main_index);

                    break;

                case 1: // setOrientation

                    float theta = fb.get();

                    float phi = fb.get();

                    float psi = fb.get();

                    Log.w(TAG, "Bluetooth got setOrientation " + main_index + " " + theta + " " + phi + " " + psi);

                    LeptonObject.setOrientation(object.objID, theta, phi, psi, main_index);

                    break;

                case 2: // setScale

                    float scaleX = fb.get();

                    float scaleY = fb.get();

                    float scaleZ = fb.get();

                    Log.w(TAG, "Bluetooth got setScale " + main_index + " " + scaleX + " " + scaleY + " " + scaleZ);

                    LeptonObject.setScale(object.objID, scaleX, scaleY, scaleZ, main_index);

                    break;

                case 3: // setAlpha

                    float alpha = fb.get();

                    Log.w(TAG, "Bluetooth got setAlpha " + main_index + " " + alpha);

                    LeptonObject.setAlpha(object.objID, alpha, main_index);


                    break;

                default:
                    break;
            }
        }
        else {
            Log.e(TAG, "Object with index "+main_index+" not found");
        }



    }

    private static int packetsCount = 0;
    private static int failureCount = 0;

    /**
     * Reuses a single Callback, so its reassembly buffer survives reconnects. It uses
     * matchedDevice, the last device chosen from the menu, with LE transport and autoConnect off.
     */
    static private void reconnect() {

        if (bluetoothCallback == null) { // Just once!
            bluetoothCallback = new Callback();
        }

        bluetoothGatt = matchedDevice.connectGatt(Lepton.activity, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE);

        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        // The MTU request completes asynchronously; Callback still treats a chunk shorter than 20
        // bytes as the end of a message.
        bluetoothGatt.requestMtu(64);

        // Stopped after connecting, so the scanner's null check keeps ScanResults from showing the
        // device menu again.
        stopScan();
    }

    /**
     * Collects named devices. The first result that arrives after SCANNING_TIMEOUT builds the
     * device menu; if no device answers, WriteThread handles the empty case.
     */
    static class ScanResults extends ScanCallback  {

        @Override
        public void onScanResult(int callbackType, ScanResult scanresult) {

            // Unnamed devices are skipped because menu labels use the name.
            if ((scanresult == null) || (scanresult.getDevice().getName() == null)) {

                Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + scanresult + " ignored");

                return;

            }

            Log.e(TAG, "***** Bluetooth Scan type=" + callbackType + " result=" + scanresult.getDevice().getName());

            if (!matchedDevices.contains(scanresult.getDevice()))
                matchedDevices.add(scanresult.getDevice());

            // stopScan sets scanner to null, so the menu is built only once per scan.
            if (Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT)
                if (scanner!=null) {

                    if (matchedDevices.size()==0) {
                        noVRServers();
                    }
                    else {

                        String[] s = new String[matchedDevices.size()];

                        // Labels follow matchedDevices order, so the index handleMenuItem receives
                        // picks the same device.
                        for (int i=0; i<matchedDevices.size(); i++) s[i] = "Connect to "+matchedDevices.elementAt(i).getName();

                        LeptonVRDialog.createVRMenu(0.8f, 0.8f, 0.8f, 0, 0, 0, s, "Arial", 32);

                        menu = MENU.DEVICE_MENU_MODE;

                    }

                    stopScan();
                }

        }



    }

    /** Tells that no VR server answered the scan, and shows the rescan menu 3 seconds later. */
    private static void noVRServers() {

        LeptonVRDialog.dismissVRDialog();
        LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, "No VR servers are evailable over Bluetooth", "Arial", 32);

        // WriteThread checks this time on every pass, shows the rescan menu once, then resets it
        // to MAX_VALUE.
        SHOW_RESCAN_MENU_ON_TIME = Lepton.getTime()+3;
    }

    /**
     * A null scanner is the "not scanning" signal that ScanResults and WriteThread both test.
     */
    public static void stopScan() {

        if (scanner != null) {

            scanner.stopScan(scanResults);

            scanner = null;

            Log.e(TAG, "Bluetooth scanning stopped");

        }
    }

    private static double SCANNING_TIMEOUT = 2.0; // Show scanning message for 2 seconds at least

    /**
     * Double.MAX_VALUE means no rescan menu is pending.
     */
    private static double SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;

    static private boolean VR_SERVER_NOT_RESPONDING = false;

    /**
     * Setting bluetoothGatt to null makes sendBytesToServer fail, so queued messages wait until a
     * reconnect.
     */
    public static void disconnect() {

        if (bluetoothGatt == null) return;

        Log.e(TAG, "Bluetooth disconnected!");

        bluetoothGatt.disconnect();

        bluetoothGatt.close();

        bluetoothGatt=null;

    }

    public static void clearAll() {

        disconnect();

        writeQueue.clear();

        LeptonRenderer.unload3DModel();

    }

    /**
     * Requires a connected bluetoothGatt.
     */
    public static void discoverServices() {

        Log.w(TAG, "Bluetooth try to discover services");

        bluetoothGatt.discoverServices();

    }

    /**
     * One instance holds the reassembly state, offset and buffer, for incoming messages.
     */
    static class Callback extends BluetoothGattCallback {

        private int offset = 0;

        /**
         * A whole message must fit in 1000 bytes; System.arraycopy throws if chunks go past the
         * end.
         */
        private byte[] buffer = new byte[1000];
        private ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 3, 997);

        /**
         * On success with a connection, it discovers services after 100 ms. A successful change to
         * any other state closes the GATT. A failure closes it and connects again to the same
         * device.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.w(TAG, "Bluetooth GATT connection changed status=" + status + " newState=" + newState);

            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (newState == BluetoothGatt.STATE_CONNECTED) {

                    Lepton.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            long timeout = 100;

                            try {
                                Thread.sleep(timeout);
                            } catch (InterruptedException e) {

                            }
                            ;

                            Log.w(TAG, "Bluetooth try to discover services after " + timeout + " ms timeout ");

                            bluetoothGatt.discoverServices();
                        }

                    });
                } else {
                    gatt.close();
                }
            } else {
                gatt.close();
                Log.e(TAG, "Bluetooth Try to re-connect");
                reconnect();
            }
        }


        /**
         * Takes the first characteristic of the service for writing and every later one, so
         * finally the last, for notifications. Notifications need both the local
         * setCharacteristicNotification call and the write to the remote CCC descriptor.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            Log.w(TAG, "Bluetooth onServicesDiscovered status=" + status);

            BluetoothGattService service = gatt.getService(UUID.fromString(Lepton.UUID));

            Log.w(TAG, "Bluetooth onServicesDiscovered service.getUuid()=" + service.getUuid());

            List<BluetoothGattCharacteristic> list = service.getCharacteristics();

            Log.w(TAG, "Bluetooth list.size()=" + list.size());

            int count = 0;

            for (BluetoothGattCharacteristic chara : list) {

                Log.w(TAG, "Bluetooth                   chara='" + chara.getUuid() + "'");

                // count increases only once, so every characteristic after the first takes the
                // notify branch.
                if (count == 0) {
                    writeCharacteristic = chara;
                    Log.w(TAG, "Bluetooth writeCharacteristic UUID=" + writeCharacteristic.getUuid());
                    count++;

                } else {
                    notifyCharacteristic = chara;
                    BluetoothGattDescriptor ccc = notifyCharacteristic.getDescriptor(UUID.fromString(CCC_DESCRIPTOR_UUID));

                    if (ccc==null) {
                        Log.e(TAG, "No CCC descriptor");
                    }
                    else {
                        Log.w(TAG, "CCC descriptor exists "+ccc.toString());
                    }

                    Log.w(TAG, "Bluetooth notifyCharacteristic UUID=" + notifyCharacteristic.getUuid());

                    int properties = notifyCharacteristic.getProperties();
                    int permissions = notifyCharacteristic.getPermissions();

                    Log.w(TAG, "Bluetooth notifications properties=" + properties + " permissions=" + permissions);

                    gatt.setCharacteristicNotification(notifyCharacteristic, true);

                    Log.w(TAG, "Bluetooth notifications are set");

                    SUBSCRIBED = true;

                    BLUETOOTH_CONNECTION_LOST = false;

                    if (ccc != null) {
                        ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        boolean written = bluetoothGatt.writeDescriptor(ccc);

                        if (!written) {
                            Log.e(TAG, "ERROR: writeDescriptor failed");
                        } else {
                            Log.w(TAG, "writeDescriptor suceeded");
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.w(TAG, "***** onCharacteristicWrite");

            // Clears the send gate whatever the status, so a failed write does not block later
            // messages.
            LAST_SENT_MSG = false;

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) { // There is no response but just in case, this logs the incoming messages

            Log.w(TAG, "Bluetooth onCharacteristicRead status=" + status);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Bluetooth onCharacteristicRead SUCCESS");
            } else {
                Log.w(TAG, "Bluetooth onCharacteristicRead NO SUCCESS");
            }

            byte[] b = characteristic.getValue();
            Log.w(TAG, "Bluetooth onCharacteristicRead value.length=" + b.length);

            Log.w(TAG, "Bluetooth Received: " + new String(b));

        }

        /**
         * Any notification counts as a server response: it stops the response timeout and
         * dismisses the not-responding dialog.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) { // Incoming messages
            LAST_SENT_TIME = 0;
            if (VR_SERVER_NOT_RESPONDING){
                LeptonVRDialog.dismissVRDialog();
                VR_SERVER_NOT_RESPONDING = false;
            }
            packetsCount++;
            // Ensure processing happens only after last packet of the message.

            int nBytes = characteristic.getValue().length;

            // Chunks are appended. For example, a 45-byte message arriving as 20, 20 and 5 bytes
            // ends with offset 45.
            if (nBytes>0) {

                System.arraycopy(characteristic.getValue(), 0, buffer, offset, nBytes);
                offset += nBytes;
            }

            // A chunk shorter than 20 bytes ends the message, so a message whose length is a
            // multiple of 20 needs an empty final chunk.
            if (nBytes < 20) { // Last packet of the message

                if (buffer[0]<=4) { // BINARY OBJECT UPDATE

                    LAST_MESSAGE_TIME = Lepton.getTime();

                    // Checked again here so that offset is reset before returning, leaving the
                    // next message to start at buffer position 0.
                    int main_index = (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff);

                    if (main_index >= Lepton.MODEL.objectsVector.size() + 1) {

                        Log.e(TAG, "ERROR: objectsVector.size=" + Lepton.MODEL.objectsVector.size() + " objIndex=" + main_index);
                        offset = 0;

                        return;

                    }

                    execBinaryEncoded(buffer, nBytes);

                    offset = 0;

                } else { // TEXT OBJECT UPDATE

                    String s = new String(buffer, 0, offset);

                    // The packet count rounds up: 45 bytes give 2, plus 1 for the remainder, so 3.
                    int nPackets = offset / 20;

                    if (offset % 20 != 0) nPackets++;

                    // packetsCount is never reset here, so this marks only the first notification
                    // received.
                    if (packetsCount == 1) {
                        Log.w(TAG, "Bluetooth ********* Transmission started");
                        startTime = Lepton.getTime();
                    }

                    Log.w(TAG, "Bluetooth got: " + s + " " + nPackets + " packets total=" + packetsCount);

                    if (s.startsWith("setVRCameraPosition")) {

                        Log.w(TAG, "Bluetooth ********* Transmission ended. " + packetsCount + " packets. Time=" + (Lepton.getTime() - startTime));

                    }

                    offset = 0;

                    // The server's login triggers a model request only when no model is loaded;
                    // addTimeout starts the response timer.
                    if (s.equals("login")) { // Request the model
                        if (Lepton.MODEL == null) sendToServer("lepton.requestModel", true, true);
                    } else {

                        // Starts the 0.2-second window in which WriteThread pauses rendering and
                        // shows the loading dialog.
                        if (!s.startsWith("setVRCamera")) LAST_MESSAGE_TIME = Lepton.getTime(); // DO NOT PAUSE FOR THE ACK MESSAGES

                        UI.thisJSInterface.exec(s, false);

                    }
                }
            }
        }

    }

    /**
     * Zero means no scene update is in progress.
     */
    static private double LAST_MESSAGE_TIME = 0; // THIS WILL REMOVE THE WAITING FOR VR CHART IF NOT CHANGED IN TIME WINDOW

    /**
     * Chooses between the "Loading" and "Updating" texts; it becomes false after the first update
     * window closes.
     */
    static private boolean FIRST_UPDATE = true;

    static private double startTime = 0;

    /**
     * Loops forever, and on each 30 ms pass: manages the update dialog and renderer pause, ends an
     * empty scan, shows a pending rescan menu, then sends at most one queued message or the latest
     * pose.
     */
    static class WriteThread implements Runnable {

        private long PERIOD = 30;

        public void run() {

            Log.w(TAG, "Bluetooth write thread started");

            while (true) {

                if (LAST_MESSAGE_TIME>0) {

                    // For example, with the last update at t=10.0, a pass at 10.1 keeps the pause,
                    // and the first pass after 10.2 resumes rendering.
                    if (Lepton.getTime() - LAST_MESSAGE_TIME > 0.2) { // No update for 0.2 seconds

                        LeptonRenderer.resume();
                        LAST_MESSAGE_TIME = 0;
                        LeptonVRDialog.dismissVRDialog();
                        FIRST_UPDATE = false;

                    }
                    else {

                        LeptonRenderer.pause(1E07);

                        String s = FIRST_UPDATE ? "Loading 3D scene ..." : "Updating 3D scene ...";

                        if (LeptonVRDialog.dialog==null) LeptonVRDialog.createVRDialog(0f, 0f, 0f, 0, 1f, 0f, s, "Arial", 32);

                    }
                }

                // After 2 seconds with no named device found, the scan ends and the no-server
                // message starts its 3-second rescan timer.
                if ((scanner != null) && matchedDevices.isEmpty() && (Lepton.getTime() - SCANNING_START_TIME > SCANNING_TIMEOUT)) { // no VR server answered the scan

                    stopScan();
                    noVRServers();
                }

                if (Lepton.getTime() > SHOW_RESCAN_MENU_ON_TIME) {

                    rescanMenu();

                    SHOW_RESCAN_MENU_ON_TIME = Double.MAX_VALUE;
                }

                if (writeQueue.size()>0) {

                    // Only the head is removed, and only on success, so a rejected write retries
                    // the same message on the next pass.
                    if (sendBytesToServer(writeQueue.firstElement())) {
                        writeQueue.removeElementAt(0);
                        failureCount = 0; // Reset the failure count
                    }
                    else {
                        failureCount++;

                        if (AUTO_RECONNECT && (failureCount > WRITE_TIMEOUT*1000/PERIOD)) {
                            if (LeptonVRDialog.dialog==null) {
                                Log.e(TAG, "***** Timeout on send!");
                                LeptonVRDialog.createVRDialog(0, 0, 0, 1, 0, 0, "Bluetooth connection lost", "Arial", 32);
                            }

                            // With PERIOD 30 this needs more than 133.3 consecutive failures,
                            // about 4 seconds, plus a visible dialog and a loaded model.
                            if ((LeptonVRDialog.dialog != null) && (Lepton.MODEL != null ) && failureCount > WRITE_TIMEOUT*2*1000/PERIOD) {

                                search();
                            }
                        }
                        else {
                            Log.e(TAG, "***** failure count="+failureCount);
                        }
                    }

                }
                else if (lastClientModelView!=null) {

                    // Sent only when the queue is empty; the result is ignored and the pose is
                    // cleared anyway, because the next frame supplies a new one.
                    sendBytesToServer(lastClientModelView);

                    lastClientModelView = null;
                }

                try {
                    // This sleep sets the pace: one write per pass, about 33 passes per second.
                    Thread.sleep(PERIOD);
                } catch (Exception e) {
                }
            }
        }
    }
}
