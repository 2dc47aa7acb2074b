/*
 * Draws text into bitmaps with Android's Canvas and turns them into a VR image: either a
 * head-following "hud" dialog or a "menu" with one touch sensor per text line. It then updates,
 * renders and deletes that image. createVRDialog and createVRMenu both fill the shared imagePars
 * array and store their result in the static dialog field, so the field refers only to the most
 * recent image. setVRDialogMessage, setPercent, showFPS and renderVRDialog return early until a
 * create call has set dialog, and dismissVRDialog deletes the image by dialogName and clears the
 * field. setPercent relies on the message and fontSize saved by createVRDialog.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Hashtable;

public class LeptonVRDialog {
  private static String TAG="Lepton";
  public static String dialogName="$$$VRDialog";
  public static LeptonVRImage dialog;
  private static int fontSize;
  private static String message;
  private static LeptonVRImage fpsDialog;
  /**
   * Lepton.getTime() value at the last progress redraw; setPercent skips redraws within 0.1 of it.
   */
  private static double lastTime;
  /**
   * Last percent drawn by setPercent, already truncated to one decimal.
   */
  private static float prevPercent;
  private static int texID[]={-1};

  /**
   * Fields are positional. Index 1 is the type, 4 and 5 are width and height, and 9 is the
   * distance. Each create call sets the type and these three.
   */
  private static String imagePars[]= { "undefined",// "Name",
                               "hud",// "Type"
                               dialogName,// "Model=",
                               dialogName,// "Material=",
                              "undefined", // "Width=",  //size in pixels
                              "undefined", // "Height=",  //size in pixels
                              "camera",  // Parent=",
                              "0.0",  // "Theta="
                              "0.0",  // "Phi="
                              "undefined",  // "Distance" meters
                              "undefined",  // "DistToObject" meters
                              "undefined",      // "linkedTo"
                              "undefined",      // "onclick"
                              "undefined",      // "touchstart"
                              "undefined",      // "touchmove"
                              "undefined",      // "touchend"
                              "undefined",      // "onscrollup"
                              "undefined",      // "onscrolldown"
                               "true",      // "visible"
  };


  /**
   * Colour components are 0..1 floats. The bitmap is the text bounds plus 10 pixels in each
   * direction, passed through LeptonMaterial.powerOfTwo, and is filled with the background colour
   * before the text is drawn.
   */
  public static Bitmap createBitmap(float bkRed, float bkGreen, float bkBlue,
                                    float fgRed, float fgGreen, float fgBlue,
                                   String text, String font, int size) {
    Typeface tf = Typeface.create(font, Typeface.NORMAL);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTypeface(tf);
    textPaint.setTextSize(size);
    // Scaling truncates, so 1.0 gives 255 and 0.5 gives 127.
    textPaint.setARGB(255, (int)(fgRed * 255), (int)(fgGreen * 255), (int)(fgBlue * 255));
    textPaint.measureText(text);
    Rect bounds = new Rect();
    textPaint.getTextBounds(text, 0, text.length(), bounds);
    // For bounds of 90x20 this gives 100x30 before powerOfTwo.
    int w = bounds.width() + 10;
    int h = bounds.height() + 10;

    int w2 = LeptonMaterial.powerOfTwo(w);
    int h2 = LeptonMaterial.powerOfTwo(h);

    Bitmap bitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawARGB(255, (int)(bkRed * 255), (int)(bkGreen * 255), (int)(bkBlue * 255));
    // drawText takes the baseline as its y, so the baseline is placed y pixels above the bottom
    // edge. For h2=32 and a text height of 20, y is 6, the baseline is at 26, and text without
    // descenders spans rows 6 to 26.
    int x = (w2 - bounds.width()) / 2;
    int y = (h2 - bounds.height()) / 2;
    canvas.drawText(text, 0, text.length(), x, h2 - y, textPaint);
    return bitmap;
  }

  public static LeptonVRImage createVRDialog(float bkRed, float bkGreen, float bkBlue,
                               float fgRed, float fgGreen, float fgBlue, String message, String font, int fontSize) {
    Log.d( TAG, "createVRDialog for text:'"+message+"'");
    Bitmap bitmap = createBitmap(bkRed, bkGreen, bkBlue, fgRed, fgGreen, fgBlue, message, font, fontSize);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // imagePars is shared with createVRMenu, so the type must be reset on each call.
    imagePars[1]="hud";
    // Without a MODEL, sizes are bitmap pixels and the distance is 500. With one, the pixels and
    // 500 are divided by MODEL.mm; if mm were 1000, a 128-pixel width would become 0.128.
    if( Lepton.MODEL == null) {
      imagePars[4]=Integer.toString(width);
      imagePars[5]=Integer.toString(height);
      imagePars[9]="500";
    }
    else {
      imagePars[4]=Float.toString(width/Lepton.MODEL.mm); // in meters
      imagePars[5]=Float.toString(height/Lepton.MODEL.mm); // in meters
      imagePars[9]=Float.toString(500f/Lepton.MODEL.mm);
    }
    dialog = LeptonVRImage.createVRImage(imagePars);
    dialog.VRDialog = true;
    dialog.setVRImageBitmap(bitmap);
    dialog.followTheta = true; // follow user's head in theta angle

    // setPercent prefixes every progress string with this message, and it and setVRDialogMessage
    // redraw with this font size.
    LeptonVRDialog.message = message;
    LeptonVRDialog.fontSize = fontSize;
    return dialog;
  }

  /**
   * Stacks the lines vertically, each in an equal slice of the bitmap's height. lines must hold at
   * least one entry, since lines[0] is read unconditionally.
   */
  public static Bitmap createBitmapMenu(float bkRed, float bkGreen, float bkBlue,
                                    float fgRed, float fgGreen, float fgBlue,
                                    String lines[], String font, int size) {
    Typeface tf = Typeface.create(font, Typeface.NORMAL);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTypeface(tf);
    textPaint.setTextSize(size);
    textPaint.setARGB(255, (int)(fgRed * 255), (int)(fgGreen * 255), (int)(fgBlue * 255));

    // find the longest line
    int longestLen=lines[0].length();
    int longestLine=0;
    // Lines are compared by character count, not pixel width, and the strict > keeps the earliest
    // line on a tie.
    for( int i=1; i<lines.length; i++) {
      if( lines[i].length() > longestLen) {
        longestLen = lines[i].length();
        longestLine = i;
      }
    }
    for(int i=0; i<lines.length; i++)
      Log.w(TAG,""+i+": Item:"+lines[i]+" length="+lines[i].length());

    Log.w(TAG,"longest="+longestLine+" maxLen="+longestLen);
    Rect bounds = new Rect();
    textPaint.getTextBounds(lines[longestLine], 0, longestLen, bounds);
    Log.e(TAG,"text width = "+bounds.width()+" height="+bounds.height());

    int nlines = lines.length;
    int w = bounds.width() + 30;
    int h = bounds.height() + 30;

    int w2 = LeptonMaterial.powerOfTwo(w);
    // The height is one padded line times the line count; three lines with 20-pixel bounds give
    // 50*3 = 150 before powerOfTwo.
    int h2 = LeptonMaterial.powerOfTwo(h*nlines);

    Bitmap bitmap = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawARGB(255, (int)(bkRed * 255), (int)(bkGreen * 255), (int)(bkBlue * 255));
    int x = (w2 - bounds.width()) / 2;
    // y centres the text inside one slice of height h2/nlines.
    int y = (h2 / nlines - bounds.height()) / 2;
    int delta=h2/nlines;
    int totalDelta=0;
    for(int i=0; i<nlines; i++) {
      // lines[0] is drawn in the bottom slice, and each following line is drawn one delta higher.
      canvas.drawText(lines[i], 0, lines[i].length(), x, h2 - y - totalDelta, textPaint);
      totalDelta += delta;

    }
    return bitmap;
  }

  /**
   * Sets active and depthMask, which createVRDialog does not, and leaves the saved message
   * unchanged.
   */
  public static LeptonVRImage createVRMenu(float bkRed, float bkGreen, float bkBlue,
                                             float fgRed, float fgGreen, float fgBlue, String items[],
                                             String font, int fontSize) {
    Bitmap bitmap = createBitmapMenu(bkRed, bkGreen, bkBlue, fgRed, fgGreen, fgBlue, items, font, fontSize);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    imagePars[1]="menu";
    if( Lepton.MODEL == null) {
      imagePars[4]=Integer.toString(width);
      imagePars[5]=Integer.toString(height);
      imagePars[9]="500";
    }
    else {
      imagePars[4]=Float.toString(width/Lepton.MODEL.mm); // in meters
      imagePars[5]=Float.toString(height/Lepton.MODEL.mm); // in meters
      imagePars[9]=Float.toString(500f/Lepton.MODEL.mm);
    }
    dialog = LeptonVRImage.createVRImage(imagePars);
    dialog.VRDialog = true;
    dialog.setVRImageBitmap(bitmap);
    dialog.active = true; // make it active
    dialog.depthMask = true;  // write to Z-buffer  (otherwise it picks pixels behind it on the touch panel)
    // add menu items
    dialog.sensors = new Hashtable<String, LeptonVRImage.Sensor>();
    dialog.followTheta = true; // follow user's head in theta angle
    // Each item gets an equal share of the 0..1 range and spans the full width. With 4 items,
    // sensor "0" covers 0.75 to 1, "1" covers 0.5 to 0.75, and so on.
    float dy = 1f/items.length;
    float top=1.0f;
    for(int i=0; i<items.length; i++) {
      // Sensors are keyed by the item's index as a string.
      String id=""+i;
      Log.w(TAG,"createVRMenu sensorID="+id);
      LeptonVRImage.Sensor menuItem = new LeptonVRImage.Sensor( dialog, id,
          0f, top-dy, 1f, top);
      dialog.sensors.put( id, menuItem);
      top-=dy;
    }

    LeptonVRDialog.fontSize = fontSize;
    return dialog;
  }

  /**
   * setPercent sets alpha back to 1 on each redraw, overriding this value.
   */
  public static void setVRDialogAlpha( float alpha) {
    dialog.alpha = alpha;
  }


  public static void setVRDialogMessage( String message) {
    if( dialog == null)
      return;
    Log.w(TAG,"setVRDialogMessage: "+message);
    // Redraws as white text on black in "Arial", using the font size saved by the last create
    // call.
    Bitmap bitmap = createBitmap( 0,0,0,1,1,1, message, "Arial", fontSize);
    dialog.setVRImageBitmap(bitmap);
  }

  public static void setPercent(float percent) {
    if( dialog == null)
      return;
    // Truncates to one decimal: 42.37 becomes 423, then 42.3.
    float p = ((int)(percent*10f))/10f;
    // Redraws only when the truncated value changed and more than 0.1 has passed, so 42.31
    // followed by 42.38 draws once. Exactly 100 always redraws so the final value is shown.
    if( percent == 100f || (p != prevPercent && (Lepton.getTime() - lastTime) > 0.1)) {
      Bitmap bitmap = createBitmap(0, 0, 0, 1, 1, 1, message + ": " + p + "%", "Arial", fontSize);
      dialog.setVRImageBitmap(bitmap);
      prevPercent = p;
      dialog.alpha = 1f;
      lastTime = Lepton.getTime();
    }
  }

  /**
   * Sets the projection before drawing the images. The Oculus path loads it for VR.stereoPass and
   * uses the full framebuffer viewport. Otherwise the eye's perspective is copied in when an eye
   * exists; with no eye, the current PROJECTION_MATRIX is kept.
   */
  public static void renderVRDialog() {
    if( dialog == null)
      return;
    if( Lepton.OCULUS_DEVICE) {
      OculusQuestJNI.loadPerspective(VR.stereoPass,
          Lepton.PROJECTION_MATRIX, 0.1f, 10000.0f); // sets up perspective projection
      GLES20.glViewport( 0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
    }
    else {
      VR.setViewport();
      if( StereoRenderer.eye != null) {
        System.arraycopy(StereoRenderer.eye.getPerspective(0.1f,10000.0f), 0, Lepton.PROJECTION_MATRIX, 0, 16);
      }
    }
    LeptonVRImage.renderImages(true);
  }

  public static void dismissVRDialog() {
    if( dialog != null) {
      Log.e(TAG,"dismissVRDialog");
      // Deletes by dialogName, the Model and Material name that every create call uses.
      LeptonVRImage.deleteVRImage(new String[]{"",dialogName});
      dialog = null;
    }
  }

  /**
   * Does nothing unless a dialog exists. Creating the FPS image goes through createVRDialog, which
   * also replaces the dialog field and the saved message and font size.
   */
  public static void showFPS ( int fps) {
    if( dialog == null)
      return;
    String message = Integer.toString(fps);
    // A deleted fpsDialog is created again rather than redrawn; later calls only swap in a new
    // bitmap.
    if( fpsDialog == null || fpsDialog.deleted) {
      Log.e(TAG,"**************** Create FPS dialog");
      fpsDialog = createVRDialog(0, 0, 0, 1, 1, 1, message, "Arial", 25);
      LeptonVRImage.setVRImagePosition(new String[]{"",dialogName,"150","150","400","undefined","undefined"});
    }
    else {
      Bitmap bitmap = createBitmap(0, 0, 0, 1, 1, 1, message, "Arial", 25);
      fpsDialog.setVRImageBitmap(bitmap);
    }
  }
}
