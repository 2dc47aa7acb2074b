/*
 * Describes one surface material of a 3D model and applies it to the OpenGL ES 2.0 pipeline before
 * an object is drawn. Materials are built from model-file attributes through paired
 * startMaterial/endMaterial calls, which nest alternative "swap" materials under a top-level one,
 * or built directly for menus and text boxes. Textures and light maps are cached on Lepton.MODEL
 * and shared between materials; image loading runs either right away or on background threads that
 * joinThreads later waits for and decodes. At draw time setMaterialProperties pushes colour,
 * texture, lighting, filter, culling and blend state. The static cull and composite fields mirror
 * GL state so that only changes reach GL.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * Also serves as the Runnable for background texture loading, so each loader thread works on the
 * texture field of the material that started it.
 */
public class LeptonMaterial implements Runnable {

  /**
   * Blend modes parsed from the "composite" attribute: "=" gives EQ, "+" gives PLUS, a leading "@"
   * gives AT, a leading "&" gives AMP, and anything else falls back to EQ.
   */
  public enum Composite {
    EQ, PLUS, AT, AMP
  }
  
  /**
   * When set, every material takes the unlit branch of setMaterialProperties regardless of its own
   * light flag.
   */
  public static boolean SCENE_UNLIT;
  /**
   * Model units to texture pixels factor used when fitting box text UVs; createBoxTexture shows a
   * worked example.
   */
  public static float TEXT_BOX_FONT_SCALE = 0.1f;
  
  /**
   * Next index to hand out; init resets it, and it grows with each registered top-level material
   * but not with swap materials.
   */
  public static int materialsCount;
  /**
   * Nesting depth of material elements while a model file is read; 0 means the next element is a
   * top-level material.
   */
  public static int swapLevel;
  private static String TAG = "Lepton";
  /**
   * Cached GL_CULL_FACE state; it stays accurate only while culling is toggled through
   * enableCullFace.
   */
  public static boolean isCullFaceEnabled;
  /**
   * Blend mode last set in GL by enableCompositing, shared by all materials so consecutive draws
   * with the same mode skip GL calls.
   */
  public static Composite currentCompositeMode = Composite.EQ;
  /**
   * hasAlpha caches the swap material's answer here on its first call and never recomputes it.
   */
  private boolean swapMatAlphaIsSet = false;
  private boolean swapMatAlpha = false;
  /**
   * GL_BLEND state saved by the PLUS and AT modes so that switching back to EQ can restore it.
   */
  public static int[] prevBlendEnabled = new int[1];
  /**
   * Top-level material currently open in the file; nested swap elements attach to it.
   */
  public static LeptonMaterial currMat; // used during reading of model file
  
  public boolean hasSwaps;
  /**
   * Swap materials declared inside this one, keyed by their id; also registered in
   * Lepton.MODEL.swaps.
   */
  public Hashtable<String, LeptonMaterial> swaps;
  /**
   * When non-null, setMaterialProperties delegates entirely to this material.
   */
  private LeptonMaterial swapmat;
  
  public FilterMaterial filterMaterial;
  public ShaderPostProc shader;
  
  public String matID;
  public String color; // color in string format: "ffccaa"
  public String imageName; // texture image name as specified in the lepton file
  public String swap;
  public int index;
  public LeptonTexture texture;
  public LightMap lightMap;
  public boolean backface; // back faces are drawn (no culling)
  public boolean light;
  public float ambient;
  public float diffuse;
  public float specular;
  public float glossiness;
  public float chrome;  
  
  public float alpha;
  public float r;
  public float g;
  public float b;  
  public boolean wrapU; // texture wrapping
  public boolean wrapV;
  public Composite composite;
  public boolean hasDynamicTexture;
  
  // box materials
  private int boxWidth;
  private int boxDepth;
  
  public float boxmatU0, boxmatU1, boxmatV0, boxmatV1;  
  
  /**
   * Plain white, unlit, double-sided material registered in the model's list and name map under
   * the next index.
   */
  public LeptonMaterial(String matID) {
    this.matID = matID;
    Lepton.MODEL.materials.add(this);
    Lepton.MODEL.materialsByName.put(this.matID, this);
    index = materialsCount;    
    materialsCount++;
    r = 1; 
    g = 1;
    b = 1;
    alpha = 1f;    
    light = false;
    ambient = 1f;
    backface = true;
    imageName = null;
  }
  
  /**
   * Menu material registered by name only, if a model exists, and never added to the materials
   * list; with no image name, createTexture builds a dynamic texture.
   */
  public LeptonMaterial (String matID, LeptonVRImage imageObject) {
    this.matID = matID;
    if (Lepton.MODEL != null) Lepton.MODEL.materialsByName.put(this.matID, this); // VR menus show before a model
    index = 0;    
    r = 0;
    g = 1;
    b = 0;
    alpha = 1f;    
    light = false; 
    ambient = 1f;
    backface = true;
    imageName = null;
    
    createTexture();
  }  
  
  /**
   * Reads a material element and clamps each light value to be non-negative. It does not advance
   * materialsCount, because startMaterial does that for top-level materials only.
   */
  public LeptonMaterial (Attributes a) {
    index = materialsCount;
    matID = LeptonModel.getStringValue(a, "id", null);    
    color = LeptonModel.getStringValue(a, "color", "ffffff");    
    setColorRGB();
    imageName = LeptonModel.getStringValue(a, "image", null);
    if (imageName != null && imageName.equals("null")) imageName = null;
    backface = LeptonModel.getBooleanValue(a, "backface", true);  
    light = LeptonModel.getStringValue(a, "light", "none").equals("phong");
    alpha = LeptonModel.getFloatValue(a, "alpha", 1f);    
    if (alpha < 0) alpha = 0; // negative alpha is accepted, but displayed as 0.f
    ambient = LeptonModel.getFloatValue(a, "ambient", 1f);
    if (ambient < 0) ambient = 0;
    // Unlit materials always get ambient 1, while phong ones are clamped to the range 0 to 1.
    if (!light) ambient = 1;
    else if (ambient > 1) ambient = 1; // in phong materials we limit ambient to 1.f
    diffuse = LeptonModel.getFloatValue(a, "diffuse", 1f);
    if (diffuse < 0) diffuse = 0;
    specular = LeptonModel.getFloatValue(a, "specular", 1f);
    if (specular < 0) specular = 0;
    glossiness = LeptonModel.getFloatValue(a, "glossiness", 1f);
    if (glossiness < 0) glossiness = 0;
    chrome = LeptonModel.getFloatValue(a, "chrome", 1f);
    if (chrome < 0) chrome = 0;
    wrapU = LeptonModel.getBooleanValue(a, "wrapU", true);    
    wrapV = LeptonModel.getBooleanValue(a, "wrapV", true);    
    swap = LeptonModel.getStringValue(a, "swap", null);
    String composite = LeptonModel.getStringValue(a, "composite", "=");
    if (composite.equals("=")) this.composite = Composite.EQ;
    else if (composite.equals("+")) this.composite = Composite.PLUS;
    else if (composite.startsWith("@")) this.composite = Composite.AT;
    else if (composite.startsWith("&")) this.composite = Composite.AMP;
    else this.composite = Composite.EQ;
    
    if (imageName != null) createTexture();
    
    lightMap = null;
    // Phong materials share a light map by key. Unlit ones get an empty map only when the shader
    // has no is-lit uniform, and otherwise keep a null map.
    if (light)
      lightMap = createLightMap();
    else if (!Lepton.USE_ISLIT_UNIFORM) lightMap = createEmptyMap();
    
    hasDynamicTexture = false;
  }
  
  /**
   * Text box material. The text must be non-null; empty text or "null" leaves it untextured and
   * coloured r, g, b.
   */
  public LeptonMaterial(int boxWidth, int boxDepth, float r, float g, float b, float rtext, float gtext, float btext,
      String text, String fontName, int fontSize) {
    // Named from the count before it is incremented, so each box material gets a distinct id.
    this.matID = "BoxMat_"+materialsCount;
    Lepton.MODEL.materials.add(this);
    Lepton.MODEL.materialsByName.put(this.matID, this);
    index = materialsCount;    
    materialsCount++;
    this.r = r; 
    this.g = g;
    this.b = b;
    alpha = 1f;    
    light = false;
    ambient = 1f;
    backface = true;
    imageName = null;
    this.boxWidth = boxWidth;
    this.boxDepth = boxDepth;
    
    if (!text.equals("") && !text.equals("null")) 
      createBoxTexture(r,g,b,rtext,gtext,btext, text, fontName, fontSize);
  }
  
  /**
   * Must run before a model file is read so that indices and swap nesting start from zero.
   */
  public static void init() {
    materialsCount = 0;
    swapLevel = 0;
  }
  
  /**
   * Creates the empty light map lazily on the first call and returns the same instance after that.
   */
  private LightMap createEmptyMap() {
    if (emptyLightMap == null) {
      emptyLightMap = new LightMap();
    }
    return emptyLightMap;
  }
  
  /**
   * Changes the texture image of a material at runtime.
   * args[1] is the material name, args[2] the image file name.
   */
  public static void showImageTexture(String[] args) {
    if (LeptonVRImage.IGNORE_CALLS) return;  
    if (Lepton.MODEL == null) { 
      Log.e(TAG, "showImageTexture() called while 3D model is undefined. Ignored.e");
      return;
    }
    
    // args must have at least three entries, and args[1] must name a material in the current
    // model.
    final String materialName = args[1];    
    final String imageFileName = args[2];
    final LeptonMaterial material = Lepton.MODEL.materialsByName.get(materialName);    
    if (material == null) {
      Log.e(TAG, "Invalid material " + materialName + " in showImageTexture");
      return;      
    }
    
    material.replaceTextureImage(imageFileName);
  }
  
  private void replaceTextureImage(String imageFileName) {    
    // If image texture does not exist or it is different from existing one
    if (!imageFileName.equals(imageName)) {
      imageName = imageFileName;
      createTexture(); // take from hash table or create
    }
  }
  
  /**
   * Smallest power of two that is at least i, starting at 2: 37 gives 64, 64 gives 64, and 1 or 0
   * gives 2.
   */
  public static int powerOfTwo(int i) {
    int n = 1;
    while (true) {
      if ((1 << n) >= i ) return 1 << n;
      n++;
    }
  }
  
  private void createBoxTexture(float r, float g, float b, float rtext, float gtext, float btext, String text, String fontName,
      int fontSize) {
    Typeface fonttype = Typeface.create(fontName, Typeface.NORMAL);
    Log.e(TAG, "Font created " + fontName + " " + fonttype);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setTypeface(fonttype);
    textPaint.setTextSize(fontSize);
    textPaint.setARGB(0xff, (int)(rtext*255), (int)(gtext*255), (int)(btext*255));
    textPaint.measureText(text);
    Rect bounds= new Rect();    
    textPaint.getTextBounds(text, 0, text.length(), bounds);
    Log.e(TAG, "text width = " + bounds.width() + " height=" + bounds.height());
    
    // Five pixels of padding on each side, so a 50 by 20 text becomes 60 by 30 and rounds up to a
    // 64 by 32 bitmap.
    int extraSpaceInPointsX = 5;
    int extraSpaceInPointsY = 5;
    int sizeWidth = bounds.width() + 2*extraSpaceInPointsX;
    int sizeHeight = bounds.height() + 2*extraSpaceInPointsY;
    Log.e(TAG, "sizeWidth=" + sizeWidth + " sizeHeight=" + sizeHeight);
    
    int actualWidthInPoints = powerOfTwo(sizeWidth);
    int actualHeightInPoints = powerOfTwo(sizeHeight);
    
    Log.e(TAG, "actualWidthInPoints=" + actualWidthInPoints + " actualHeightInPoints=" + actualHeightInPoints);        
    
    Bitmap bitmap = Bitmap.createBitmap(actualWidthInPoints, actualHeightInPoints, Bitmap.Config.ARGB_8888);
    
    Canvas canvas = new Canvas(bitmap);
    // The box colour fills the bitmap, and the material colour is then reset to white so the
    // texture is not tinted twice.
    canvas.drawARGB(0xff, (int)(r*255), (int)(g*255), (int)(b*255));
    this.r = 1;
    this.g = 1;
    this.b = 1;
    
    // With the 64 by 32 example, the text starts at x 7 and its baseline sits at 32 - 6 = 26.
    int textX = (actualWidthInPoints - bounds.width())/2;
    int textY = (actualHeightInPoints - bounds.height())/2;
    
    canvas.drawText(text, 0, text.length(), textX, actualHeightInPoints - textY, textPaint);
    
    texture = new LeptonTexture(bitmap);
    imageName = "Box Text Texture";
    
    // define box material coordinates so that box of one material has text on every side
    float scaledWidth = boxWidth*TEXT_BOX_FONT_SCALE;
    float scaledHeight = boxDepth*TEXT_BOX_FONT_SCALE;
    
    Log.e(TAG,"scaledWidth=" + scaledWidth + " scaledheight=" + scaledHeight);
    
    // Centres a scaledWidth-wide window and shifts it by half the power-of-two padding. For
    // boxWidth 100, scaledWidth is 10 and U0 = 0.5 - 0.078125 + 0.03125 = 0.453125, so U1 =
    // 0.546875.
    boxmatU0 = 0.5f - scaledWidth/actualWidthInPoints/2.f + (actualWidthInPoints - sizeWidth)/2.f/actualWidthInPoints; 
    boxmatU1 = 1 - boxmatU0;
    boxmatV0 = 0.5f - scaledHeight/actualHeightInPoints/2.f + (actualHeightInPoints - sizeHeight)/2.f/actualHeightInPoints;
    boxmatV1 = 1 - boxmatV0;
  }

  /**
   * Calls must pair with endMaterial. At depth 0 the element becomes the current top-level
   * material, is registered and counted. Deeper elements become swaps of that material and are not
   * added to the materials list.
   */
  public static void startMaterial(Attributes a) {
    if (swapLevel == 0) {      
      currMat = new LeptonMaterial(a);
      currMat.hasSwaps = false;
      Lepton.MODEL.materials.add(currMat);
      Lepton.MODEL.materialsByName.put(currMat.matID, currMat);
      materialsCount++;                    
    } else { 
      // swaps
      currMat.hasSwaps = true;
      LeptonMaterial swapMat = new LeptonMaterial(a);
      if (currMat.swaps == null) {
        currMat.swaps = new Hashtable<String, LeptonMaterial>();      
      }
      currMat.swaps.put(swapMat.matID, swapMat);
      Lepton.MODEL.swaps.put(swapMat.matID, swapMat);
      
      Log.d(TAG, "swaps added " + swapMat.matID);
      
    }    
    swapLevel ++;
  }
  
  /**
   * Back at depth 0 the top-level material's swap attribute is resolved, which needs all of its
   * nested swaps to be already registered.
   */
  public static void endMaterial() {
    swapLevel --;    
    if (swapLevel == 0) {
      // at the end of swapping, set swap from global to local
      if (currMat.swap != null) currMat.setSwap(currMat.swap);
    }
  }

  /**
   * Accepts "rrggbb", optionally prefixed with "0x"; the string needs at least two characters. For
   * example "ffccaa" gives r = 1, g = 0.8 and b about 0.667.
   */
  private void setColorRGB() {
    int hex;
    if (color.substring(0,2).equals("0x")) {
      color = color.substring(2, color.length());
    }
    hex = Integer.parseInt(color, 16);
    r = ((hex >> 16) & 0xff) / 255f;
    g = ((hex >> 8) & 0xff) / 255f;
    b = (hex & 0xff) / 255f;

  }
  
  /**
   * Image textures are cached in Lepton.MODEL.textures by name, so materials with the same image
   * share one LeptonTexture and it loads only once.
   */
  public void createTexture() {
    if (imageName == null) {
      // dynamic image
      texture = new LeptonTexture(imageName);
    } else {
      
      // create texture only if it was not created yet:
      texture = Lepton.MODEL.textures.get(imageName);
      if (texture == null) {
        texture = new LeptonTexture(imageName);        
        Lepton.MODEL.textures.put(imageName, texture);
        
        // Eager mode loads and decodes now, unless on-demand loading is on, in which case neither
        // happens here.
        if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE) {
          if (!LeptonTexture.ON_DEMAND_TEXTURE_LOADING) {
            texture.load();
            texture.decode(); // for static materials load and decode textures right away.
          }
        } else {
          // in lepton viewer and instart mode, textures will be loaded in different thread
          Lepton.MODEL.componentsToLoad ++;          
          texture.loadingThread = new Thread(this);
          texture.loadingThread.start();
        }
      }
    }
  }
  
  /**
   * Only loads the texture; decoding waits for joinThreads. Exceptions are printed and swallowed,
   * so a failed load still lets the join go through.
   */
  @Override
  public void run() {
    try {
      texture.load();
      if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) {
        // this is to show loading indicator - fraction of loaded textures to total number
        synchronized (Lepton.MODEL) {
          Lepton.MODEL.componentsLoaded ++;
          InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
    }
  }
  
  /**
   * Runs after the model is read: it waits for each threaded load in turn and then decodes it on
   * the calling thread. Textures loaded eagerly have no thread and are skipped.
   */
  public static void joinThreads() {
    Enumeration<String> imageNames = Lepton.MODEL.textures.keys();
    while (imageNames.hasMoreElements()) {
      String imageName = imageNames.nextElement();      
      LeptonTexture texture = Lepton.MODEL.textures.get(imageName);
      if (texture.loadingThread != null) {
        
        try {
          Log.e(TAG,"joinThreads waiting for " + texture.imageName);
          // Waits for the loading thread to end before decoding.
          texture.loadingThread.join();
          texture.decode();
          Log.e(TAG,"joinThreads " + texture.imageName + " decoded");
          
        } catch (Exception ex) {
          ex.printStackTrace(System.err);
        }
      }
    }
    Log.e(TAG,"joinThreads ended");

  }
  
  /**
   * Values are scaled by 100 and truncated, so materials differing by less than 0.01 share a map.
   * Glossiness 0.5, specular 1 and chrome 0 give "50 100 0"; with diffuse in the light map,
   * ambient 0.25 and diffuse 0.75 add the prefix "25 75 ".
   */
  private LightMap createLightMap() {
    
    // light maps are shared between materials with the same light properties
    String strAmbient = (int)(ambient*100)+" ";
    String strDiffuse = (int)(diffuse*100)+" ";
    String key = (int)(glossiness*100)+" ";
    key += (int)(specular*100)+" ";
    key += (int)(chrome*100);
    if (Lepton.DIFFUSE_IN_LIGHTMAP) key = strAmbient + strDiffuse + key;

    LightMap map = Lepton.MODEL.lightMaps.get(key);
    if (map == null) {
      map = new LightMap (ambient,diffuse,glossiness,specular, chrome );
      Lepton.MODEL.lightMaps.put(key, map);
    }
    return map;    
  }
  
  /**
   * Held per material despite its use as a placeholder; it is created lazily by createEmptyMap.
   */
  private LightMap emptyLightMap;
    
  public void setMaterialProperties(float alphaPrev, LeptonObject obj) {
    setMaterialProperties(alphaPrev, obj, false);
  }
  
  /**
   * With onlyDepth set, only the texture and culling are applied before returning, which skips the
   * filter, blending and lighting.
   */
  public void setMaterialProperties(float alphaPrev, LeptonObject obj, boolean onlyDepth) {    
    
    if (Lepton.POST_PROC_SHADERS && ShaderPostProc.postShaders != null) {
      if (!ShaderPostProc.RELOAD_MAIN && !LeptonRenderer.REFLECTION_PASS) ShaderPostProc.setPostShaderUniform(shader, obj.shader);     
    }
    
    if (swapmat != null) {      
      swapmat.setMaterialProperties(alphaPrev, obj, onlyDepth);
      return;      
    }
    boolean nonReflectionPass = !LeptonRenderer.REFLECTION_PASS;
    
    if (texture != null && texture.boxObjectBitmap != null) {
      texture.loadBoxObjectTexture();
    }
    
    // Colour is premultiplied by the combined alpha: alpha 0.5 with alphaPrev 0.8 gives a = 0.4,
    // so r 1 and g 0.5 become 0.4 and 0.2.
    float a = alpha * alphaPrev;    
    // material color
    Uniforms.setUniform4f(2, 
        a*r, a*g, a*b, a
    );
    if (texture != null) {      
      texture.setTexture(wrapU, wrapV, onlyDepth);
      LeptonRenderer.checkGLError(matID + " setMatProp 5");
      if (!onlyDepth) {
        // Video textures return right after compositing, skipping the lighting, filter and culling
        // setup below.
        if (texture.videoTexture != null) {
          // special texture composition for video textures
          enableCompositing(composite);
          return;
        }
        
        // non video texture
        if (nonReflectionPass) Uniforms.setUniform1i(17, 0);        
      }
    } else {
      // no texture
      if (nonReflectionPass)      
        Uniforms.setUniform1i(3, 0);
    }      
    boolean lit = false;
    
    // Reflection and depth-only passes treat the material as lit, so they neither set lighting
    // uniforms nor take the empty-map branch.
    if (nonReflectionPass && !onlyDepth) {
      if (!light || SCENE_UNLIT) {
        if (Lepton.USE_ISLIT_UNIFORM) Uniforms.setUniform1i(4, 0);
        else Uniforms.setUniform1f(9, 1);        
      } else {        
        // phong material
        
        if (Lepton.USE_ISLIT_UNIFORM) Uniforms.setUniform1i(4, 1);
        Uniforms.setUniform1f(9, ambient*Lepton.ambientLightIntensity);        
        Uniforms.setUniform1f(10, diffuse);       
        lit = true;        
      }      
    } else {
      lit = true;      
    }
    
    if (!onlyDepth) {
      if (filterMaterial != null) {
        if (filterMaterial.colorCurveSet) {
          // color curve texture
          filterMaterial.setFilterTexture();
          Uniforms.setUniform1i(5, 1); // has filter
        } else {
          Uniforms.setUniform1i(5, 0); // has no filter
        }
        
      } else {        
        Uniforms.setUniform1i(5, 0); // has no filter
      }
    }
    
    // AR mode never culls; otherwise faces are culled only when backface drawing is off.
    boolean cull = Lepton.ARMode() ? false : backface == false;
    if (cull != isCullFaceEnabled) {      
      enableCullFace (cull);      
    }
    
    if (onlyDepth) return;
    
    // set new composition if it is different from previous material
    if (composite != currentCompositeMode) {
      enableCompositing(composite);
    }
  
    // With the is-lit uniform present, unlit materials need no light map at all.
    if (Lepton.USE_ISLIT_UNIFORM && !lit) return;
    
    if (lightMap != null) {      
      if (lit) lightMap.setLightMap();
      else {
        // we need to set uniform to something so just use any light map as empty
        if (emptyLightMap == null) emptyLightMap = createEmptyMap();
        emptyLightMap.setLightMap();
      }
    }
  }

  private void enableCompositing(Composite composite) {
    // PLUS and AT record the GL_BLEND query in prevBlendEnabled before enabling blending; EQ, right
    // after them, reads it back and disables blending if it was off. AMP enables blending without
    // recording it.
    if (composite == Composite.PLUS) {      
      // set composite as plus      
      GLES20.glGetIntegerv( GLES20.GL_BLEND, prevBlendEnabled,0 );      
      GLES20.glEnable( GLES20.GL_BLEND );
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
      Uniforms.setUniform1i(20, 0); // do not do prefiltering and pre-multiply now
            
    } else if (composite == Composite.AT) {
      
      GLES20.glGetIntegerv( GLES20.GL_BLEND, prevBlendEnabled,0 );      
      GLES20.glEnable( GLES20.GL_BLEND );
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      Uniforms.setUniform1i(20, 1); // do prefiltering
      
    } else if (composite == Composite.AMP) {
      
      GLES20.glEnable( GLES20.GL_BLEND );
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      
    } else if (composite == Composite.EQ) {
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        if ((currentCompositeMode == Composite.PLUS || currentCompositeMode == Composite.AT) && prevBlendEnabled[0] == GLES20.GL_FALSE) GLES20.glDisable(GLES20.GL_BLEND);        
      Uniforms.setUniform1i(20, 0); // do not do prefiltering and pre-multiply now      
    }
    
    // Recorded last so that the EQ branch can see which mode it is leaving.
    currentCompositeMode = composite;
  }

  /**
   * Skips GL calls when the requested state matches the cache.
   */
  public static void enableCullFace(boolean cull) {
    if (cull == isCullFaceEnabled) return;    
    if (cull) GLES20.glEnable(GLES20.GL_CULL_FACE);
    else GLES20.glDisable(GLES20.GL_CULL_FACE);
    isCullFaceEnabled = cull;
  }

  /**
   * The name in swap must exist in Lepton.MODEL.swaps. Colour, image name and light settings are
   * copied from that swap material, including its own swap name.
   */
  public void initSwap() {
    
    if (swap == null) return;
    // if we have swap texture, then match all properties from swap texture to global texture
    LeptonMaterial swapMat = Lepton.MODEL.swaps.get(swap);
    color = swapMat.color;
    setColorRGB();
    imageName = swapMat.imageName;
    backface = swapMat.backface;
    light = swapMat.light;
    alpha = swapMat.alpha;
    ambient = swapMat.ambient;
    diffuse = swapMat.diffuse;
    specular = swapMat.specular;
    
    glossiness = swapMat.glossiness;
    chrome = swapMat.chrome;
    wrapU = swapMat.wrapU;
    wrapV = swapMat.wrapV;
    swap = swapMat.swap;
    lightMap = swapMat.lightMap;
    hasDynamicTexture = swapMat.hasDynamicTexture;    
  }
  
  /**
   * An unknown name clears the delegate but keeps the previous swap name.
   */
  public void setSwap(String swap) {
    swapmat = Lepton.MODEL.swaps.get(swap);
    if (swapmat != null) {
      this.swap = swap;
    } 
  }
  
  /**
   * The answer is true for partial alpha, a texture with alpha, or additive or alpha blending; a
   * selected swap material answers for this one.
   */
  public boolean hasAlpha() {
    if (hasSwaps && swaps != null && swap != null) {
      if (swapMatAlphaIsSet) return swapMatAlpha;
      LeptonMaterial swapMat = swaps.get(swap);      
      if (swapMat != null) {
        swapMatAlpha = swapMat.hasAlpha();
        swapMatAlphaIsSet = true;
        return swapMatAlpha;
      }      
    }
    return (alpha < 1) || (texture != null && texture.hasAlpha) || this.composite == Composite.PLUS || this.composite == Composite.AT;    
  }

  /**
   * args needs at least eight entries. For example "#80cc20" gives r about 0.502, g 0.8 and b
   * about 0.125.
   */
  public static void setMaterialProp(String args[]) {
    if (Lepton.MODEL == null) {
      UI.printError("setMaterialProp: Model is not loaded");
      return;
    }
    LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
    if (mat == null) {
      UI.printError("setMaterialProp: Material " + args[1] + " not found");
      return;
    }
    // Argument order: 2 colour, 3 alpha, 4 ambient, 5 diffuse, 6 lit, 7 backface. "undefined"
    // leaves a field unchanged. Values are not clamped; a material turned phong gets its light map.
    if (!args[2].equals("undefined")) {
      if (args[2].indexOf("#") == 0) {
        // color in form #80cc20
        mat.color = args[2];
        mat.r = Integer.parseInt(args[2].substring(1,3),16)/255.f;
        mat.g = Integer.parseInt(args[2].substring(3,5),16)/255.f;
        mat.b = Integer.parseInt(args[2].substring(5,7),16)/255.f;
      } else if(args[2].indexOf("0x") == 0) {
        // color in form 0x80cc20
        mat.color = args[2];
        mat.r = Integer.parseInt(args[2].substring(2,4),16)/255.f;
        mat.g = Integer.parseInt(args[2].substring(4,6),16)/255.f;
        mat.b = Integer.parseInt(args[2].substring(6,8),16)/255.f;
      }
      else
      {
        UI.printError("Invalid color string: " + args[2]);
        return;
      }
    }
    if (!args[3].equals("undefined")) mat.alpha = Float.parseFloat(args[3]);
    if (!args[4].equals("undefined")) mat.ambient = Float.parseFloat(args[4]);
    if (!args[5].equals("undefined")) mat.diffuse = Float.parseFloat(args[5]);
    if (!args[6].equals("undefined")) { 
      // An invalid value is reported but still applied, which leaves the material unlit.
      if (!args[6].equals("none") && !args[6].equals("phong"))
          UI.printError("setMaterialProp: Invalid 'lit' parameter. Must be 'none' or 'phong'");
      mat.light = args[6].equals("phong");
      if (mat.light) mat.lightMap = mat.createLightMap();
    }
    if (!args[7].equals("undefined")) { 
      mat.backface = args[7].equals("true");
    }
  }
  
  public static void setMaterialBackface(String args[]) {
    if (Lepton.MODEL == null) {
      UI.printError("setMaterialBackface: Model is not loaded");
      return;
    }
    LeptonMaterial mat = Lepton.MODEL.materialsByName.get(args[1]);
    if (mat == null) {
      UI.printError("setMaterialBackface: Material " + args[1] + " not found");
      return;
    }    
    // Only the exact string "true" enables back faces; any other value disables them.
    mat.backface = args[2].equals("true");
  }

}
