/*
 * Emulates VR head tracking from the phone's rotation-vector sensor. start registers a listener
 * whose onSensorChanged copies the first three sensor values into the shared rotation array.
 * getModelView turns them into a rotation matrix for the caller, and also records roll in PSI_RAD,
 * the angles in degrees, and the first azimuth seen in ORIG_THETA. Both methods lock on the
 * current listener instance, so getModelView must not run before start. askForRealVR asks the user
 * on the UI thread and, on yes, turns emulation off and activates real VR.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class LeptonVREmulation implements SensorEventListener {
  static private String TAG="Lepton";
  /**
   * Identity until the first getModelView call overwrites it.
   */
  static private float[]  cameraModelView = new float[16];
  static private Sensor rotationSensor;
  static private SensorManager sensorManager;
  static private LeptonVREmulation thisVREmulation;

  static { MatrUtil.loadIdentity(cameraModelView); }

  static float[] rotation=new float[3];
  static float[] angles=new float[3];
  static float PSI_RAD;
  /**
   * -10000 marks "not captured"; the check in getModelView uses <= -9999.
   */
  static float ORIG_THETA = -10000f;
  static float[] remappedMatrix=new float[16];

  static private AlertDialog choiceDialog;

  public static void initialize() {
    LeptonRenderer.VR_EMULATION = true;
    VR.stereoPass = 0;
    VR.PRODUCT_TOUR_MODE=false;
    UI.execute("var VR_EMULATION = true;");
    Log.w(TAG,"VR_EMULATION = true");
    UI.fireEvent( "vrDisplayOn(true,EVR)");
    // Only for daydream and arcore
    if( Lepton.DAYDREAM_DEVICE || Lepton.ARCORE_DEVICE) {
      LeptonRenderer.VR_EMULATION_ORI = true;    // use device orientation
      LeptonVREmulation.start();
    }
  }

  public static void start() {
    Log.w(TAG,"***** Start LeptonVREmulation(Gravity) session for emulated VR");
    sensorManager = (SensorManager) Lepton.activity.getSystemService(Context.SENSOR_SERVICE);
    Log.w(TAG,"***** sensorManager created");
    rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    // Without this, repeated start calls would leave several listeners writing into rotation.
    if (thisVREmulation != null) sensorManager.unregisterListener(thisVREmulation); // the previous start's
    thisVREmulation = new LeptonVREmulation();
    // Requests a 1000-microsecond sampling period with no batching latency.
    sensorManager.registerListener(thisVREmulation, rotationSensor, 1000, 0);
  }

  public static void getModelView(float[] modelMatrix) {
    synchronized (thisVREmulation) {
      SensorManager.getRotationMatrixFromVector( cameraModelView, rotation); // android camera coords
      // The remapped matrix is used only to compute angles; the caller receives the unremapped
      // cameraModelView.
      sensorManager.remapCoordinateSystem( cameraModelView, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, remappedMatrix);
      SensorManager.getOrientation( remappedMatrix, angles);
      PSI_RAD = angles[2];  // roll in radians
      for(int i = 0; i< angles.length; i++)
        angles[i] *= 180f/ (float)Math.PI;
      if( ORIG_THETA <= -9999f)
        ORIG_THETA = angles[0];
      System.arraycopy( cameraModelView, 0, modelMatrix, 0, 16);
    }
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    synchronized( thisVREmulation) {
      // Copies the rotation vector's x, y and z under the same lock getModelView reads with.
      System.arraycopy(event.values, 0, rotation, 0, 3); // 3 values
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  public static void reset() {
    // The next getModelView call captures the current azimuth again.
    ORIG_THETA = -10000f;
  }

  public static void askForRealVR() {
    Lepton.activity.runOnUiThread(  new Runnable() {
      public void run() {
        // The builder must run on the UI thread. setCancelable(false) forces a choice, and
        // choiceDialog is assigned before either button can be pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity);
        builder.setTitle("")
              .setMessage("Switch to real VR?")
              .setNegativeButton("     No     ", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   choiceDialog.dismiss();
                 }
              })
              .setPositiveButton("    YES     ", new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int id) {
                   choiceDialog.dismiss();
                   LeptonRenderer.VR_EMULATION = false;  // switch off emulation
                   LeptonRenderer.VR_EMULATION_ORI = false;
                   if (thisVREmulation != null) sensorManager.unregisterListener(thisVREmulation); // real VR tracks the head itself
                   UI.execute( "var VR_EMULATION = false; lepton.trackVRCamera('once'); ");
                   VR_Activity.activate(true, "", true);
                 }
              }).setCancelable(false);

        choiceDialog = builder.create();
        choiceDialog.show();
        Log.w(TAG, "choiceDialog shown");
      }
    });

  }

}
