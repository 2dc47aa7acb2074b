/*
 * Records the screen to an MP4 file in the public DCIM folder through the media projection
 * service, which is reached only by reflection. prepareVideoCapture opens the consent screen.
 * saveVideoCaptureIntent stores the returned result code and a copy of the intent in static
 * fields. startVideoCapture uses that stored consent to get a projection, sets up a MediaRecorder
 * at the canvas size divided by scale, and mirrors the screen onto the recorder's surface through
 * a virtual display. It then starts a thread that vibrates once a second while RECORDING is true.
 * stopVideoCapture clears RECORDING and tears down the recorder, display and projection, treating
 * a file under 5000 bytes as a sign that the capture service is broken.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;

public class VideoRecorder implements Runnable, android.media.MediaRecorder.OnErrorListener {
    
    private static String TAG = "VideoRecorder";
    
    /**
     * Set to the last constructed instance; saveVideoCaptureIntent resumes a capture through it,
     * so one must exist before that callback runs with RE_ASK_FOR_PERMISSION set.
     */
    public static VideoRecorder thisVideoRecorder;

    /**
     * Held as Object and used only through reflection; prepareVideoCapture sets it and
     * startVideoCapture reads it, so prepareVideoCapture has to run first.
     */
    private static Object projectionManager;
    /**
     * Request code given to startActivityForResult for the consent screen.
     */
    public static final int REQUEST_CODE = 1000;
    /**
     * Result of the consent screen; startVideoCapture records only when this equals the activity's
     * RESULT_OK, and it is 0 until an answer arrives.
     */
    private static int RESULT_CODE = 0;
    /**
     * Private copy of the consent data, reused for every later capture without asking again.
     */
    private static Intent intent = null;

    private Object mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    private File file;
    
    /**
     * Divisor applied to the canvas size: a 1920x1080 canvas records at 960x540, and the virtual
     * display uses the same size so the mirror fills the frame.
     */
    private float scale = 2.0f;
    
    /**
     * Bitrate saved while capture waits for consent, so the restart from saveVideoCaptureIntent
     * uses the value first asked for.
     */
    private int KBPS;

    public static boolean WENT_TO_GALLERY = false;
    /**
     * Written by the caller's thread and polled by the vibration thread in run; volatile makes the
     * clear in stopVideoCapture visible so that loop ends.
     */
    public static volatile boolean RECORDING = false;
    /**
     * True while a capture is waiting for consent to come back through saveVideoCaptureIntent.
     */
    public static boolean RE_ASK_FOR_PERMISSION = false;
    public static double NO_3D_TIME = 0;
    public static double APPEARANCE_TIME = 3;
    /**
     * Lepton.getTime() at the moment recording began.
     */
    public static double recordingStartTime = 0;
    
    public VideoRecorder() {
        thisVideoRecorder = this;
    }
    
    /**
     * Gets the projection service and reflectively calls createScreenCaptureIntent to launch the
     * consent screen under REQUEST_CODE; any failure is only printed, and no request is left
     * pending.
     */
    public static void prepareVideoCapture() {
        projectionManager = Lepton.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Log.w(TAG, "projectionManager=" + projectionManager);
        
        try {
            Class<?> projectionManagerClass = projectionManager.getClass();
            Method m = projectionManagerClass.getMethod("createScreenCaptureIntent");
            Intent i = (Intent) m.invoke(projectionManager);

            Lepton.activity.startActivityForResult(i, REQUEST_CODE);
        }
        catch (Exception ex) {
            System.err.println(ex);
        }
        
    }
    
    /**
     * The intent is cloned so the stored copy stays separate from the caller's intent. A null
     * data throws here.
     */
    public static void saveVideoCaptureIntent(int resultCode, Intent data) {
        RESULT_CODE = resultCode;
        intent = (Intent) data.clone();
        
        // A capture waiting for consent is restarted with its saved bitrate; the flag is cleared
        // afterwards, so later results only store consent.
        if(RE_ASK_FOR_PERMISSION) {
            thisVideoRecorder.startVideoCapture(thisVideoRecorder.KBPS);
        }
        RE_ASK_FOR_PERMISSION = false;
    }
    
    // Opens the gallery app to view recorded media
    public static void gotoGallery() {
        // Marks that control was handed to the gallery app before it is launched.
        WENT_TO_GALLERY = true;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setType("image/*");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      //new activity, required if outside activity context
        Lepton.activity.startActivity(i);
    }
    
    /**
     * Without saved consent, this only requests permission and returns without recording.
     * saveVideoCaptureIntent starts capture again once consent is stored.
     */
    public void startVideoCapture(int kbps)   {        
        
        Log.w(TAG, "startVideoCapture RESULT_CODE="+RESULT_CODE+" Lepton.activity.RESULT_OK="+Lepton.activity.RESULT_OK);     
        // No stored consent: remember the bitrate, ask again, and let saveVideoCaptureIntent
        // restart the capture.
        if(RESULT_CODE != Lepton.activity.RESULT_OK)  {  
            Log.w(TAG, "******* RE_ASK_FOR_PERMISSION");         
            RE_ASK_FOR_PERMISSION = true;
            KBPS = kbps;
            Lepton.activity.requestVideoRecordingPermission(100);     
            return;
        }
        
        try {
            Log.w(TAG, "Screen recording started");
            
            //Using getMediaProjection()
            Class<?> projectionManagerClass = projectionManager.getClass();
            Class<?>[] argClasses = new Class[] { int.class, Intent.class};
            Method m = projectionManagerClass.getMethod("getMediaProjection", argClasses);
            
            // A fresh clone is passed each time, so the stored intent itself is never handed to
            // the projection service.
            Object[] args = new Object[]{RESULT_CODE, intent.clone()};
            mediaProjection = m.invoke(projectionManager, args);
    
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs the source, then the output format, then the encoder in this
            // order, and size, rate and output file before prepare.
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mediaRecorder.setVideoSize((int)(Lepton.canvasWidth/scale), (int)(Lepton.canvasHeight/scale));
            
            // The argument is in kilobits per second: 4000 gives 4,000,000 bits per second.
            mediaRecorder.setVideoEncodingBitRate(kbps * 1000);
            mediaRecorder.setVideoFrameRate(30);                    
            
            Calendar theTime = Calendar.getInstance();
            int year = theTime.get(Calendar.YEAR);
            // Calendar months are zero-based, so one is added to get 1 to 12.
            int month = theTime.get(Calendar.MONTH) + 1;          
            int day = theTime.get(Calendar.DAY_OF_MONTH);
            
            int hour = theTime.get(Calendar.HOUR_OF_DAY);
            int minute = theTime.get(Calendar.MINUTE);
            int second  = theTime.get(Calendar.SECOND);
            
            // The name is AR_ followed by the year, two-digit month and day, an underscore, and
            // two-digit hour, minute and second.
            String name = "AR_" + year + addZero(month) + addZero(day) + "_" + addZero(hour) + addZero(minute) + addZero(second) + ".mp4";
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            file = new File(directory, name);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.setOnErrorListener(this);
            

            int rotationIndex = Lepton.tango.getDisplayRotation();
            // A rotation index of 0 to 3 becomes 0, 90, 180 or 270 degrees, stored in the file for
            // players to apply.
            mediaRecorder.setOrientationHint(rotationIndex * 90);

            // prepare must come before createVirtualDisplay, because the recorder's input surface
            // that the display draws into exists only after prepare.
            mediaRecorder.prepare();
            Log.w(TAG, "VideoRecorder prepared");
            
            virtualDisplay = createVirtualDisplay();
            // RECORDING is set before start so that the vibration thread's loop runs from its
            // first check.
            RECORDING = true;
            recordingStartTime = Lepton.getTime();
            start();
         }
        catch (Exception ex) {
            System.err.println(ex);
            // Nothing records, so the recorder and the projection made above are let go.
            if (mediaRecorder != null) mediaRecorder.release();
            destroyMediaProjection(true);
        }
    }
    
    /**
     * Starts encoding and a new thread running run; each call starts another thread.
     */
    public void start() {
        mediaRecorder.start();
        Log.w(TAG, "VideoRecorder started");
        
        Thread videoRecorderThread = new Thread(this);
        videoRecorderThread.start();
    }
    

    
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Logs the error kind and resets the recorder to idle; RECORDING is left as it is, and the
        // stop call in stopVideoCapture then fails into its catch.
        if(what == MediaRecorder.MEDIA_ERROR_SERVER_DIED)    
            Log.e(TAG, "******************* MEDIA_ERROR_SERVER_DIED extra="+extra);
        else
            Log.e(TAG, "******************* MEDIA_RECORDER_ERROR_UNKNOWN extra="+extra);     
            
        mediaRecorder.reset();                
    }
    
    /**
     * Pads to two digits: 7 becomes "07" and 12 stays "12".
     */
    private String addZero(int number) {
        return number >= 10 ? "" + number : "0" + number;
    }
    
    // VirtualDisplay
    private VirtualDisplay createVirtualDisplay() {
        try {
            Class<?> projectionClass = mediaProjection.getClass();
            Class<?> virtualDisplayClass = Class.forName("android.hardware.display.VirtualDisplay");
            // The seventh parameter type is taken as the first public member class of
            // VirtualDisplay and must be its callback type for getMethod to match.
            Class<?> virtualDisplayFlagClass = virtualDisplayClass.getClasses()[0];
            Class<?>[] argClasses = new Class[] { String.class, int.class, int.class, int.class, int.class, Surface.class, virtualDisplayFlagClass, Handler.class};
            Method m = projectionClass.getMethod("createVirtualDisplay", argClasses);
            
            Object[] args = new Object[8];
            args[0] = "VirtualDisplay";
            args[1] = (int)(Lepton.canvasWidth / scale);            //width
            args[2] = (int)(Lepton.canvasHeight / scale);           //height
            args[3] = Lepton.xdpi;
            // Auto-mirror makes the virtual display copy the contents of the default screen.
            args[4] = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
            Log.w(TAG, "Created VirtualDisplay " + args[1] + "x" + args[2] + " dpi=" + args[3]);
            
            Class<?> recorderObjectClass = mediaRecorder.getClass();
            Class[] argTypes = new Class[]{};           //create empty array if not using method parameters
            Method getSurface = recorderObjectClass.getMethod("getSurface", argTypes);
            Object surface = getSurface.invoke(mediaRecorder);
            
            args[5]	= surface;     //The Surface to be used as the content producer.
            args[6] = null;        //VirtualDisplay.Callback
            args[7] = null;        //Handler
                            
            return (VirtualDisplay) m.invoke(mediaProjection, args);
            
        }
        catch(Exception ex) {
            System.err.println("**********************************************");
            System.err.println(ex);
            System.err.println("**********************************************");
            // On null, startVideoCapture still starts the recorder, and stopVideoCapture skips
            // releasing the display.
            return null;
        }     
    }

    /**
     * Does nothing unless recording, so repeated calls are harmless; otherwise it vibrates once,
     * stops and releases everything, and checks the output size.
     */
    public void stopVideoCapture() {
        if(!RECORDING)
            return;
        RECORDING = false;
        Vibrator v = (Vibrator)Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        
        try {
            // stop throws when no valid data was recorded; the error is only logged, so release
            // and cleanup still run.
            mediaRecorder.stop();
        }
        catch(Exception ex) {
            Log.e(TAG, "Runtime exception on mediaRecorder.stop()" );
        }        
        
        mediaRecorder.release();
        if(virtualDisplay != null)
            virtualDisplay.release();
        Log.d(TAG, "Virtual Display released");
        
        //If file size is less than 5KB, the screen capture service is considered broken until reboot
        boolean OUT_OF_SERVICE = file.length() <5000;
        // The flag also decides whether the gallery is asked to index the file.
        destroyMediaProjection(OUT_OF_SERVICE);
        
        Log.w(TAG, "Recorded video file length: " + file.length());
        
        if(OUT_OF_SERVICE) 
            TerminalError.showNonTerminal("Error", "Android’s screen capture service is not working. Please reboot device to restart the service.");
    }
    
    /**
     * Stops the projection reflectively and nulls the field, so a second call does nothing. For a
     * good recording it asks the gallery to index the file, which is skipped when there is no
     * projection.
     */
    private void destroyMediaProjection(boolean OUT_OF_SERVICE) {
        Log.d(TAG, "Destroy MediaProjection");
        if(mediaProjection != null) {
            try {
                Class<?> projectionClass = mediaProjection.getClass();
                Class[] argTypes = new Class[]{};     //create empty array if not using method parameters
                Method stop = projectionClass.getMethod("stop", argTypes);
                stop.invoke(mediaProjection);
                mediaProjection = null;           
                
                    // call scanning file so gallery app also looks into the folder to notify the files in this folder
                if(!OUT_OF_SERVICE) {       
                    Uri outputFileUri = Uri.fromFile(file);
                    Screenshot.addPicToGallery(Lepton.activity, outputFileUri);
                }
            }
            catch(Exception ex) {
                System.err.println(ex);
            }
        }
        Log.i(TAG, "MediaProjection Stopped");
    }    
    
    @Override
    public void run() {
        
            
        // Vibrates for 100 ms about once a second; the loop ends within roughly a second after
        // RECORDING is cleared.
        while(RECORDING) {
            Vibrator v = (Vibrator)Lepton.context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
            
            try {
                Thread.sleep(1000);   
            }
            catch(Exception ex) {}         
        }
    }
}
