/*
 * Holds one COLLADA transform as a 4x4 matrix or a 4-value vector parsed from text, and animates
 * translate and scale vectors over time. startAnimation fixes start and end vectors and a start
 * time, or queues the request if one is running. animate is called per frame, blends the vector by
 * elapsed time with optional Bezier easing, and on completion snaps to the end value. It then
 * starts the next queued request or runs a script callback with the object's id.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

public class ColladaTransform {
  public float[] matrix;
  public float[] vector;
  public String type;
  /**
   * Derived from the type string in the constructor; unrecognised names map to UNDEFINED.
   */
  public Type enumType;
  public String sid;
  private static String TAG="Lepton";
  /**
   * Allocated on the first animation and reused afterwards.
   */
  private float[] startVector, endVector;
  private Bezier easing;
  /**
   * Non-zero while an animation runs; animate resets it to 0 when it ends.
   */
  public double startAnimationTime;
  public float duration;
  public String callback;
  public boolean colladaAnimationPaused;
  public double pausedTime;
    
    ColladaTransform(String type) {
        this.type = type;
        if (type.equals("transform")) this.enumType = Type.TRANSFORM;
        else if (type.equals("translate")) this.enumType = Type.TRANSLATE;
        else if (type.equals("rotate")) this.enumType = Type.ROTATE;
        else if (type.equals("scale")) this.enumType = Type.SCALE;
        else this.enumType = Type.UNDEFINED;
        this.matrix = null;
        this.vector = null;
    } //ctor
    
    /**
     * Expects 16 values separated by single spaces in row-major order and stores them transposed,
     * so row r, column c lands in matrix[c*4+r]; split[1] goes to matrix[4]. Fewer values throw,
     * and doubled spaces give empty tokens that fail to parse.
     */
    public void loadMatrix(String matrixStr) {
        String[] split = matrixStr.split(" ");
        this.matrix = new float[16];
        this.matrix[0] = Float.parseFloat(split[0]);   this.matrix[1] = Float.parseFloat(split[4]);   this.matrix[2] = Float.parseFloat(split[8]);    this.matrix[3] = Float.parseFloat(split[12]);
        this.matrix[4] = Float.parseFloat(split[1]);   this.matrix[5] = Float.parseFloat(split[5]);   this.matrix[6] = Float.parseFloat(split[9]);    this.matrix[7] = Float.parseFloat(split[13]);
        this.matrix[8] = Float.parseFloat(split[2]);   this.matrix[9] = Float.parseFloat(split[6]);   this.matrix[10] = Float.parseFloat(split[10]); this.matrix[11] = Float.parseFloat(split[14]);
        this.matrix[12] = Float.parseFloat(split[3]);  this.matrix[13] = Float.parseFloat(split[7]);  this.matrix[14] = Float.parseFloat(split[11]); this.matrix[15] = Float.parseFloat(split[15]);
    } //loadMatrix
    
    /**
     * Missing trailing values stay 0, so "1 2 3" gives {1, 2, 3, 0}; more than four values throw.
     */
    public void loadVector(String vectorStr) {
        String[] split = vectorStr.split(" ");
        vector = new float[4];
        for (int i=0; i<split.length; i++) {
            vector[i] = Float.parseFloat(split[i]);
        }
    } //loadVector
    
  @Override
  public ColladaTransform clone() {
    // Copies the type and the matrix or vector only; sid, callback and animation state start
    // fresh.
    ColladaTransform copy = new ColladaTransform(this.type);
    if (this.matrix != null) copy.matrix = this.matrix.clone();
    else {
      copy.vector = new float[4];
      for (int i=0; i<4; i++) copy.vector[i] = this.vector[i];
    }
    return copy;
  } //clone
  
  private static void callback(String function, String objID) {
    // Builds a script call, for example function done and objID cube give done('cube');
    UI.execute(function + "('" + objID + "');");
  } //callback
  
  public ArrayList<Postponed> postponedAnimations=new ArrayList<Postponed>();
  /**
   * Captures the arguments of a startAnimation call made while another ran; animate replays them
   * first in, first out.
   */
  static class Postponed {
    String[] args;
    float duration,x,y,z;
    String easing;
    String callback;
    boolean incr_or_mult;
    Postponed(String[] args, float x, float y, float z, float duration, String easing, String callback, boolean incr_or_mult) {
      this.args = args;
      this.duration = duration;
      this.x = x;
      this.y = y;
      this.z = z;
      this.easing = easing;
      this.callback = callback;
      this.incr_or_mult = incr_or_mult;
    } //ctor
  } //Postponed
  
  public void startAnimation(String[] args, float x, float y, float z, float duration, String easing, String callback, boolean incr_or_mult) {
    if (this.startAnimationTime > 0) { //already animating.
      this.postponedAnimations.add(new Postponed(args, x, y, z, duration, easing, callback, incr_or_mult));
      Log.w(TAG, "Animation postponed");
      return;
    }
    
    if (this.startVector == null) {
      this.startVector = new float[4];
      this.endVector = new float[4];
    }
    
    // End starts as the current vector, so axes whose argument is "undefined", and every axis for
    // rotate or other types, keep their value.
    System.arraycopy(this.vector, 0, this.startVector, 0, 4);
    System.arraycopy(this.vector, 0, this.endVector, 0, 4);
    
    if (this.type.equals("translate")) {
      // args 2 to 4 stand for x, y and z. With incr_or_mult the offset is added, so start 1 and x
      // 5 give 6; otherwise the end is 5.
      if (!args[2].equals("undefined")) this.endVector[0] = incr_or_mult ? (this.startVector[0] + x) : x;
      if (!args[3].equals("undefined")) this.endVector[1] = incr_or_mult ? (this.startVector[1] + y) : y;
      if (!args[4].equals("undefined")) this.endVector[2] = incr_or_mult ? (this.startVector[2] + z) : z;
      
    } else if (this.type.equals("scale")) {
      // Scale multiplies instead: start 2 with x 3 gives 6 when incr_or_mult is set.
      if (!args[2].equals("undefined")) this.endVector[0] = incr_or_mult ? (this.startVector[0] * x) : x;
      if (!args[3].equals("undefined")) this.endVector[1] = incr_or_mult ? (this.startVector[1] * y) : y;
      if (!args[4].equals("undefined")) this.endVector[2] = incr_or_mult ? (this.startVector[2] * z) : z;
    }
    
    if (!easing.equals("undefined")) {
      this.easing = Bezier.bezierCurves.get(easing);
      // An unknown easing name is reported and leaves easing null, so interpolation is linear.
      if (this.easing == null) UI.printError("Invalid easing function name: " + easing);
    } else this.easing = null;
    
    this.callback = callback;
    this.startAnimationTime = Lepton.getTime();
    this.duration = duration;
    Log.w(TAG, this.type + " animation started for " + duration + " seconds");
    
  } //startAnimation
  
  /**
   * Returns false when idle and true while running, including the frame on which the animation
   * ends.
   */
  public boolean animate(LeptonObject object) {
    if (this.startAnimationTime == 0) return false;
    
    if (LeptonRenderer.FRAME_START_TIME >= (this.startAnimationTime + this.duration)) {
      System.arraycopy(this.endVector, 0, this.vector, 0, 4);
      this.startAnimationTime = 0;
      Log.d(TAG, "animation ended");
      
      ColladaTransform.Postponed post = null;
      // A queued animation starts from the vector just written; the finished animation's callback
      // runs only when the queue is empty.
      if (postponedAnimations.size()>0) post = postponedAnimations.remove(0);
      
      if (post != null) {
        Log.w(TAG, "postponed animation started post=" + post);
        this.startAnimation(post.args, post.x, post.y, post.z, post.duration, post.easing, post.callback, post.incr_or_mult);
      } else {
        if (!this.callback.equals("undefined")) {
          callback(this.callback, object.objID);
        }
      }
      
    } else {
      double elapsedTime = (LeptonRenderer.FRAME_START_TIME - this.startAnimationTime);
      // For example, duration 2 and elapsed 0.5 give 0.25 before easing; only the first three
      // components are blended.
      float value = (float)elapsedTime / this.duration; //domain = 0 to 1.
      if (easing != null) value = easing.eval(value);
      
      for (int i=0; i<3; i++) this.vector[i] = this.startVector[i] * (1-value) + this.endVector[i] * value;
    }
    
    return true;
      
  } //animate
  
    public static enum Type {
        TRANSFORM, TRANSLATE, ROTATE, SCALE, UNDEFINED;
    } //Type
    
} //ColladaTransform
