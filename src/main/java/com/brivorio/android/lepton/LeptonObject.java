package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Instances are the nodes of the tree rooted at Lepton.SCENE. The static fields hold state that
 * every instance shares during parsing, VBO allocation and hotspot tracking.
 */
public class LeptonObject {

/** Object ID */
    public String objID;
/** Optional objects description */
    public String desc;
/** Object index */
    public int objIndex;

/** X-coordinate */
    public float x;
/** Y-coordinate */
    public float y;
/** Z-coordinate */
    public float z;

/** Theta angle */
    public float theta;
/** Phi angle */
    public float phi;
/** Psi angle */
    public float psi;

    /**
     * Pivot point for the Euler rotations: calculateTransforms translates to it, rotates, then
     * translates back, so the object turns about this point rather than about its origin. The XML
     * constructor stores pivZ negated.
     */
    public float pivX, pivY, pivZ;

/** Alpha */
    public float alpha;

    /**
     * Per-axis scale, where 1 means unscaled. setScale writes these, and deleteColladaTransforms
     * copies a Collada scale entry into them before it drops the list.
     */
    public float scaleX = 1, scaleY = 1, scaleZ = 1;

    /**
     * When true, calculateTransforms replaces the local transform with a pure translation to the
     * view-space position of (x, y, z) and uses it directly as the world transform, so no rotation
     * or scale from the parent matrix reaches the object.
     */
    public boolean billboardMode;

/** U texture offset */
    public float du;    // mat offs relative to current mat
/** V texture offset */
    public float dv;    // mat offs relative to current mat

/** Total amount of faces in the object */
    public int faces;
/** Total amount of vertices in the object */
    public int vertices;
/** Amount of material bindings in the object*/
    public int matLen;
/** Triangle count per each material */
    public int[] matCount;
/** Material indices in the object */
    public int[] mat;       // mat indices in current object

/** Array of child objects */
    public LeptonObject[] children;
    /**
     * Growable child list filled while parsing and cloning. The traversals iterate the children
     * array instead, which is rebuilt from this vector by createChildrenArrays and by the
     * constructors.
     */
    public Vector<LeptonObject> childrenVector;

    /**
     * Set by startMesh, by the box builders and by copying. It gates bounding-box updates, culling
     * and drawing.
     */
    public boolean hasMesh;
    /**
     * Value of the mesh element's "bin" attribute, stored as read and carried over to copies.
     */
    public String bin;

/** World (model-view) transform of this object */
    public float[] worldTransform;
    /**
     * PROJECTION_MATRIX times worldTransform, or times reflectionWorldTransform in the reflection
     * pass. renderScene, render and screenCoords recompute it, and it is uploaded as uniform
     * matrix 0.
     */
    public float[] projectionModelViewMatrix;

    /**
     * Mirrored model-view transform written by calculateReflectionTransforms and used in place of
     * worldTransform during the reflection pass.
     */
    public float[] reflectionWorldTransform;
    /**
     * Written by getMinMaxXYZ and getMinMaxY as the parent product times localTransform, starting
     * from identity, so it holds the object-to-scene transform without the view. During the
     * reflection pass it is uploaded as uniform matrix 1.
     */
    public float[] reflectionObjectTransform;

    /**
     * Transform relative to the parent. calculateTransforms rebuilds it when dirty as T(x,y,z) ·
     * T(pivot) · Ry(theta) · Rx(phi) · Rz(psi) · T(-pivot) · S(scale), followed by the Collada
     * list in order.
     */
    public float[] localTransform;

/** Effective (final) alpha for this object and all its children */
    public float effectiveAlpha;

/** Fake alphas count */
    public int[] alphaCount;

/** Parent object */
    public LeptonObject parent;

/** Global vertex index */
    public int index;

    /**
     * Selects the point-light shader in render and is copied to clones. It is shadowed by a local
     * of the same name inside render.
     */
    public boolean isPointLit;
    
/** Vertex index within own VBO **/
    public int vertexIndex;
/** VBO index within the VBO array */
    public int vboIndex;
/** VBO array (allocated on demand) */
    public static int[] vboID = { -1, -1, -1, -1, -1, -1, -1, -1 };
/** Maximum VBO size */
    public static final int MAX_BUFFER_SIZE = 256 * 1024 * 1024; // 256 MB
/** Top index of the currently allocated VBO */
    public static int currentVBOIndex;

/** Vertex array min X,Y,Z object local*/
    public float[] minXYZ;
/** Vertex array max X,Y,Z object local*/
    public float[] maxXYZ;
    
/** Texture vertex array min X,Y,Z */
    public float[] minUV;
/** Texture vertex array max X,Y,Z */
    public float[] maxUV;

/** Is this object ENtity Hotspot Library? */
    public boolean isEHL;
    public boolean ehlIsRecalculated;
    /**
     * dirty starts true so the first pass builds localTransform. After a rebuild,
     * calculateTransforms leaves it true only while an animation step reports progress.
     * dirtyVisibility is set by each rebuild and consumed by getMinMaxY to recompute the
     * per-material reflection visibility.
     */
    public boolean dirty = true, dirtyVisibility = true;
/** Bounding box */
    public float[][] bb;
/** Per-material bounding boxes */
    public BoundingBox[] ombbox;
/** Vertex array (positions, UVs,normal)*/
    public float[] VERTEX_BUFFER;
    /**
     * True while VERTEX_BUFFER holds box geometry that has not been sent to a VBO. render uploads
     * it on the next pass, then clears this flag on the object and on its clones.
     */
    private boolean boxMeshNotLoaded;
/** Entity Hotspot Library object */
    public EHL ehl;
    /**
     * Objects whose ehl is marked dirty, raising EHL.dirties, whenever this object's transform is
     * recomputed.
     */
    public Vector<LeptonObject> ehlObject = null;
    /**
     * Must be true before ehl.render() is called from render or renderBatch.
     */
    public boolean ehlReady = false;
    

/** Total triangle count of the 3D scene */
    private static int totalTriangleCount;
/** Allocated triangle count of the 3D scene */
    public static int allocatedTriangleCount;

/** Keeps track of the object level */
    private static int objectLevel;

    /**
     * Parse stack of the open objects, with the innermost at objectLevel. Slot 0 is null after
     * init, so top-level objects get a null parent. It has 64 slots, so nesting deeper than 63
     * levels throws ArrayIndexOutOfBoundsException.
     */
    private static LeptonObject[] objectStack;

    public ShaderPostProc shader;
    /**
     * Log tag shared by all messages of this class.
     */
    private static String TAG = "Lepton";

    /**
     * Allocated by every constructor. The Collada TRANSFORM case and recalcWorldTransform need
     * it.
     */
    public float[] tempMatrix; // temp variable
    /**
     * Static scratch matrix that recalcWorldTransform shares across all objects, so nested calls
     * must copy out of it before their caller reuses it.
     */
    public static float[] tempMatrix1 = new float[16];

/** Whether spherical normals have been applied to the vertex buffer */
    private boolean sphericalNormalsApplied = false;

    public boolean isDuplicate = false;

    public boolean noFakeAlphas = false;

/** Tracked hotspots list */
    public Vector<LeptonHotspot> trackedHotspots = null;
/** If the render only string is null then the entire model will be rendered.
 *  Otherwise only the object whose ID equals this string is rendered.
 */
    public static String RENDER_ONLY = null;
    
    /**
     * Queue of rotation requests that arrived while a rotation animation was running.
     * animateColladaAngles starts the head entry when the current one ends.
     */
    private ArrayList<ColladaTransform.Postponed> postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
    /**
     * Name of the script function, taken from args[7], that animateColladaAngles calls with objID
     * when a rotation animation finishes, unless it is "undefined".
     */
    private String callback;
    /**
     * Angles at the start of the running rotation animation, in the same theta/phi/psi order as
     * colladaTheta, colladaPhi and colladaPsi.
     */
    private float startTheta, startPhi, startPsi;
    /**
     * Target angles that the rotation animation reaches when relTime hits 1.
     */
    private float endTheta, endPhi, endPsi;
    /**
     * Whether the running rotation was requested as an increment. Stored by
     * startColladaRotateAnimation.
     */
    private boolean incr;
    /**
     * Lepton.getTime() value at which the rotation animation started. A value of 0 means no
     * rotation animation is running, and calculateTransforms checks it before stepping.
     */
    private double startColladaAnimationTime;
    /**
     * Time elapsed in the rotation animation when pauseColladaAnimations ran.
     * resumeColladaAnimations subtracts it from the current time.
     */
    private double pausedTime;
    private boolean colladaAnimationPaused;
    /**
     * Deep snapshot of the transform list, taken before the first set call changes it and restored
     * by resetColladaTransforms.
     */
    public ArrayList<ColladaTransform> origTransforms;
    /**
     * Length of the rotation animation in Lepton.getTime() units; relTime divides by it.
     */
    private float colladaAnimationDuration;

    public boolean isDiggerPlane = false;
    
    /**
     * When true, an object whose effectiveAlpha is below 1 is queued as an alpha batch rather than
     * a fading batch.
     */
    public static boolean RENDER_FADED_AS_ALPHA = true;

    /**
     * Easing curve looked up by name in Bezier.bezierCurves. When it is null, relTime is used
     * unchanged, which gives linear motion.
     */
    private Bezier easing;
    
    /**
     * Objects copied from this one. copyObject checks it to avoid duplicates, and render uses it
     * to hand the uploaded VBO position of a box mesh to its copies.
     */
    private Vector<LeptonObject> clones = null;
    
    /**
     * Rotation-only companion of localTransform, built only while point lights are enabled. It
     * receives the Euler and Collada rotations but no translation or scale.
     */
    public float[] normalTransform;
    
    /**
     * Plane size from the last boxObjectTex call. The vertices span ±half of each value.
     */
    public float boxTexWidth, boxTexDepth;
    /**
     * Taken from args[10] of boxObjectTex. Together with VR flags, it decides whether a teleport
     * plane is created.
     */
    public boolean isFloor;
    
    /**
     * Argument array of the last setBoxTexAttrs call. It is compared with the next call so that an
     * identical request is ignored.
     */
    private String[] origArgs = null;
    
    /**
     * True when the last rebuild found no translation, rotation, scale or Collada list.
     * calculateTransforms then copies the parent matrix instead of multiplying. It is only
     * recomputed on a rebuild.
     */
    private boolean hasIdentityTransform = false;
    
    /**
     * Recursive copy: registers a new object under parent p and shares the source's mesh arrays
     * (material runs, alpha counts, bounding boxes, vertex buffer), so the copy draws the same VBO
     * range. The Collada transform list is deep-copied so the copy can move on its own.
     */
    public LeptonObject (LeptonObject object, LeptonObject p, String objID)
    {
        this.objID = objID;
        Lepton.MODEL.objects.put(this.objID, this);
        Lepton.MODEL.objectsVector.add(this);
        
        this.desc = object.desc;
        // One-based counter across the model. setObjectColor also uses it as the hotspot-detection
        // color.
        this.objIndex = ++Lepton.MODEL.objectCount;
        this.x = object.x;
        this.y = object.y;
        this.z = object.z;

        this.theta = object.theta;
        this.phi   = object.phi;
        this.psi   = object.psi;
    
        this.pivX = object.pivX; this.pivY = object.pivY; this.pivZ = object.pivZ;
        
        this.alpha = object.alpha;
        this.billboardMode = object.billboardMode;
        // Texture offsets start at zero instead of being copied from the source.
        this.du = 0;
        this.dv = 0;
        this.faces = object.faces;
        this.vertices = object.vertices;
        this.matLen = object.matLen;
        this.matCount = object.matCount;
        this.mat = object.mat;

        this.childrenVector = null;
        this.hasMesh = object.hasMesh;
        Log.w(TAG, "New object " + objID + " hasMesh=" + hasMesh + " objIndex=" + this.objIndex);
        this.bin = object.bin;

        this.worldTransform = new float[16];
        this.projectionModelViewMatrix = new float[16];
        this.reflectionWorldTransform = new float[16];
        this.reflectionObjectTransform = new float[16];
        this.localTransform = new float[16];
        this.tempMatrix = new float[16];
        // Provisional value until the first transform pass computes it from the parent.
        this.effectiveAlpha = this.alpha;
        this.dirty = true;
        this.alphaCount = object.alphaCount;
        this.parent = p;
        this.index = object.index;

        this.isPointLit = object.isPointLit;
        
        this.vertexIndex = object.vertexIndex;
        this.vboIndex = object.vboIndex;
        this.minXYZ = object.minXYZ;
        this.maxXYZ = object.maxXYZ;
        this.minUV  = object.minUV;
        this.maxUV  = object.maxUV;

        this.isEHL = false;
        this.ehlIsRecalculated = false;
        this.bb    = object.bb;
        this.ombbox = object.ombbox;
        VERTEX_BUFFER = object.VERTEX_BUFFER;
        // The shared buffer already holds the source's spherical normals, if it has them.
        this.sphericalNormalsApplied = object.sphericalNormalsApplied;
        // The source's box mesh has not been uploaded yet, so the copy gets its own vertex array.
        // vboIndex 0 makes render allocate a fresh VBO for it, unless the source uploads first and
        // hands over its position.
        if (object.boxMeshNotLoaded) {
            vboIndex = 0; // VBO is allocated on the first render
            VERTEX_BUFFER = new float[object.VERTEX_BUFFER.length];
            System.arraycopy(object.VERTEX_BUFFER, 0, VERTEX_BUFFER, 0, object.VERTEX_BUFFER.length);
            boxMeshNotLoaded = true;
        }
        // An existing child of p with the same ID is removed before this one is appended, so
        // repeating a copy under one ID replaces the earlier copy in the tree. p.children is then
        // rebuilt from the vector.
        if (p != null) {
            for (int i = 0; i < p.childrenVector.size(); i++) {
                LeptonObject o = p.childrenVector.elementAt(i);
                if (o.objID.equals(objID)) {
                    p.childrenVector.removeElementAt(i);
                    break;
                }
            }

            // The replaced copy is also dropped from the source's clone list, so it no longer
            // receives VBO updates.
            if (object.clones != null)
                for (int i = 0; i < object.clones.size(); i++) {
                    LeptonObject o = object.clones.elementAt(i);
                    if (o.objID.equals(objID)) {
                        object.clones.removeElementAt(i);
                        break;
                    }
                }
            
            p.childrenVector.add(this);
            int cnt = p.childrenVector.size();
            p.children = new LeptonObject[cnt];
            for (int i = 0; i < cnt; i++) {
                p.children[i] = p.childrenVector.elementAt(i);
            }
        }
        // Children are copied recursively under new IDs of the form childID + "_Clone_" + j, using
        // the lowest j from 0 that is not in the model map; for example, "wheel_Clone_1" when
        // "wheel_Clone_0" is taken. After 1000 tries the last candidate is used even if it is
        // taken.
        if (object.childrenVector != null) {
            this.childrenVector = new Vector<LeptonObject>();
            for (int i = 0; i < object.childrenVector.size(); i++) {
                
                LeptonObject o = object.childrenVector.elementAt(i);
                String childID = "";
                for (int j = 0; j < 1000; j++) {
                    childID = o.objID + "_Clone_" + j;
                    LeptonObject child = Lepton.MODEL.objects.get(childID);
                    if (child == null) 
                        break;
                }
                // The result is discarded because the constructor links itself into this object's
                // childrenVector through its p != null branch.
                new LeptonObject(o, this, childID);
            }
            // The recursive calls rebuilt this array after each child. This final rebuild covers
            // the whole list.
            children = new LeptonObject[childrenVector.size()];
            childrenVector.toArray(children);
        }
        if (Lepton.MODEL.COLLADA) {
            transforms = object.cloneColladaTransforms();
        } else transforms = null;
        
        // The source keeps a list of its copies, which render and copyObject consult.
        if (object.clones == null) object.clones = new Vector<LeptonObject>();
        object.clones.add(this);
    }
    
    /**
     * Creates an empty object under Lepton.SCENE, as used for box objects.
     * Lepton.SCENE.childrenVector must already exist. transforms stays null.
     */
    public LeptonObject(String objID) {
        // Builds a box-ready object with an identity pose and alpha 1. setBoxAttrs or
        // setBoxTexAttrs supply the geometry afterwards.
        this.objID = objID;
       Log.d(TAG, "object " + this.objID + " child of " + (parent == null? "Scene" : parent.objID));

        Lepton.MODEL.objects.put(this.objID, this);
        Lepton.MODEL.objectsVector.add(this);
        
        // The parent field is still unset at this point, so the object always attaches to the
        // scene root. The root's children array is rebuilt so the next traversal reaches it.
        if (parent == null) parent = Lepton.SCENE;
        parent.childrenVector.add(this);
        parent.children = new LeptonObject[parent.childrenVector.size()];
        parent.childrenVector.toArray(parent.children);

        this.desc = null;
        this.objIndex = ++Lepton.MODEL.objectCount;
        this.x = 0;
        this.y = 0;
        this.z = 0;
    
        this.theta = 0;
        this.phi   = 0;
        this.psi   = 0;
    
        // Fully opaque, unlike the XML constructor's default of -1, which means inherit.
        this.alpha = 1f;
        this.billboardMode = false;
        Log.d(TAG, "object " + this.objIndex + " " + this.objID + " x=" + this.x  
        							+ " y=" + this.y + " z=" + this.z + " alpha=" + this.alpha  
        							+ " billboardMode=" + this.billboardMode);
        this.faces = 0;
        this.vertices = 0;
        this.matLen = 0;
        this.matCount = null;
        this.mat = null;

        this.childrenVector = null;
        this.hasMesh = false;
        this.bin = null;

	    this.worldTransform = new float[16];
	    this.projectionModelViewMatrix = new float[16];
        this.reflectionWorldTransform = new float[16];
        this.reflectionObjectTransform = new float[16];
        this.localTransform = new float[16];
        this.tempMatrix = new float[16];

        this.effectiveAlpha = this.alpha;
        this.dirty = true;
        this.alphaCount = null;
        this.index = 0;

        this.vertexIndex = 0;
        // Bounds stay zero until setBoxAttrs or setBoxTexAttrs replace them with the plane's
        // extent.
        this.minXYZ = new float[3];
        this.maxXYZ = new float[3];
        this.minUV  = new float[3];
        this.maxUV  = new float[3];
        
        this.isEHL  = false;
        this.ehlIsRecalculated = false;
    }   

    /**
     * Builds an object from the XML element attributes and registers it in the model's ID map and
     * vector. Missing numeric attributes default to 0, and alpha defaults to -1.
     */
    public LeptonObject(Attributes attributes) {
        this.objID = LeptonModel.getStringValue(attributes, "id", null);
        Lepton.MODEL.objects.put(this.objID, this);
        Lepton.MODEL.objectsVector.add(this);
        
        this.desc = LeptonModel.getStringValue(attributes, "desc", null);
        this.objIndex = ++Lepton.MODEL.objectCount;
        this.x = LeptonModel.getFloatValue(attributes, "x", 0);
        this.y = LeptonModel.getFloatValue(attributes, "y", 0);
        this.z = LeptonModel.getFloatValue(attributes, "z", 0);

        // z, theta and pivZ are stored negated. This is the same negation that the static setters
        // apply when Lepton.CONSISTENT_Z is set.
        this.z = -this.z;
    
        this.theta = LeptonModel.getFloatValue (attributes, "theta", 0);
        this.theta = -this.theta;
        this.phi   = LeptonModel.getFloatValue (attributes, "phi",   0);
        this.psi   = LeptonModel.getFloatValue (attributes, "psi",   0);
    
        this.pivX  = LeptonModel.getFloatValue (attributes, "pivX",  0);
        this.pivY  = LeptonModel.getFloatValue (attributes, "pivY",  0);
        this.pivZ  = LeptonModel.getFloatValue (attributes, "pivZ",  0);
        this.pivZ = -this.pivZ;
        
        // -1 is the sentinel that calculateTransforms reads as "use the parent's effective alpha".
        this.alpha = LeptonModel.getFloatValue (attributes, "alpha", -1);
        this.billboardMode = LeptonModel.getBooleanValue(attributes, "billboard", false);
        this.du = 0f;
        this.dv = 0f;
        this.faces = 0;
        this.vertices = 0;
        this.matLen = 0;
        this.matCount = null;
        this.mat = null;

        this.childrenVector = null;
        this.hasMesh = false;
        this.bin = null;

        this.worldTransform = new float[16];
        this.projectionModelViewMatrix = new float[16];
        this.reflectionWorldTransform = new float[16];
        this.reflectionObjectTransform = new float[16];
        this.localTransform = new float[16];
        this.tempMatrix = new float[16];

        this.effectiveAlpha = this.alpha;
        this.dirty = true;
        this.alphaCount = null;
        this.index = 0;
        
        this.vertexIndex = 0;
        this.minXYZ = new float[3];
        this.maxXYZ = new float[3];
        this.minUV  = new float[3];
        this.maxUV  = new float[3];
        
        this.isEHL  = false;
        this.ehlIsRecalculated = false;
        // A "target" attribute turns the object into an EHL node. Its EHL is built from the same
        // attributes and appended to the model's ehlVector, which is created on first use.
        if (LeptonModel.getStringValue(attributes, "target", null) != null) {
            this.isEHL = true;
            this.alphaCount = null;
            this.ehl = new EHL (this, attributes);
            if (Lepton.MODEL.ehlVector == null) Lepton.MODEL.ehlVector = new Vector<EHL>();
            Lepton.MODEL.ehlVector.add(ehl);
        }
        
        // An empty list that addTransform fills while the object's element is open. Non-Collada
        // models keep null here.
        if (Lepton.MODEL.COLLADA) {
            transforms = new ArrayList<ColladaTransform>(4);
        } else transforms = null;
    }

    /** Object initialization */
    public static void init () {
        // Must run before parsing. It resets the parse stack, both triangle counters and
        // currentVBOIndex to -1, so the first allocateVBO yields index 0.
        objectLevel = 0;
        objectStack = new LeptonObject[64];
        totalTriangleCount = 0;
        allocatedTriangleCount = 0;
        currentVBOIndex = -1;   // current VBO array array index

        LeptonRenderer.currentVBO = -1; // current VBO global
        
        // Marks every slot unallocated without calling GL; releaseVBO is the call that deletes
        // buffers.
        Arrays.fill(vboID, -1); // clear VBO IDs
    }

    /**
     * Drops the parse stack. startObject, startMesh and addTransform throw NullPointerException
     * after this until init runs again.
     */
    public static void freeStack () {
        objectStack = null;
    }

    /**
     * The new object's parent is the current top of the stack (null at level 0), and the object is
     * then pushed. Only the parent's childrenVector is updated here, so createChildrenArrays must
     * run after parsing before any traversal.
     */
    public static LeptonObject startObject(Attributes a) {
        LeptonObject object = new LeptonObject(a);
        object.parent = objectStack[objectLevel];
        objectStack[++objectLevel] = object;
        if (object.parent != null) {
            if (object.parent.childrenVector == null)
                object.parent.childrenVector = new Vector<LeptonObject>();
            object.parent.childrenVector.add(object);
        }
        return object;
    }

    /**
     * Pops by lowering the level; the slot is left in place and overwritten by the next push.
     */
    public static void endObject() {
        --objectLevel;
        
    }

    /**
     * Applies to the innermost open object. Its face count is added to the scene total that
     * allocateVBO uses for sizing.
     */
    public static void startMesh(Attributes a) {
        LeptonObject object = objectStack[objectLevel];
        object.bin = LeptonModel.getStringValue(a, "bin", null);
        object.faces = LeptonModel.getIntValue(a, "faces", 0);
        object.vertices = LeptonModel.getIntValue(a, "vertices", 0);
        object.hasMesh = true;
        totalTriangleCount += object.faces;
    }
        
    /**
     * Appends one Collada transform to the innermost open object, in document order, which is the
     * order calculateTransforms applies them. The object's list must exist, meaning COLLADA was
     * set when the object was constructed. Unknown types are ignored, and a "transform" without a
     * matrix attribute is skipped.
     */
    public static void addTransform(String type, Attributes a) {
        LeptonObject object = objectStack[objectLevel];
        ColladaTransform ct = new ColladaTransform(type);
        ct.sid = LeptonModel.getStringValue(a, "sid", null);

        if (type.equals("transform")) {
            String matrix = LeptonModel.getStringValue(a, "matrix", null);
            if (matrix != null) {
                ct.loadMatrix(matrix);
                object.transforms.add(ct);
            }
        } else if (type.equals("translate")) {
            String xyz = LeptonModel.getStringValue(a, "xyz", null);
            ct.loadVector(xyz);
            object.transforms.add(ct);
        } else if (type.equals("rotate")) {
            String angle = LeptonModel.getStringValue(a, "angle", null);
            ct.loadVector(angle);
            object.transforms.add(ct);
        } else if (type.equals("scale")) {
            String scale = LeptonModel.getStringValue(a, "scale", null);
            ct.loadVector(scale);
            object.transforms.add(ct);
        }
    }
    
    public static int sceneTriangleCount () {
        return totalTriangleCount;
    }
    
    /**
     * Sizes a buffer for the triangles not yet allocated: 3 vertices × 8 floats × 4 bytes = 96
     * bytes per triangle, so 100,000 remaining triangles need 9,600,000 bytes. The result is
     * capped at MAX_BUFFER_SIZE.
     */
    public static int allocateVBO() {
        int VBO_SIZE = (totalTriangleCount - allocatedTriangleCount) * 3 * 8 * 4;
        if (VBO_SIZE > MAX_BUFFER_SIZE) VBO_SIZE = MAX_BUFFER_SIZE;
        return allocateVBO(VBO_SIZE);
    }

    /**
     * Advances to the next slot, doubling the table with -1 fill when it is full. Only an empty
     * slot gets a new GL buffer of VBO_SIZE bytes, which is left bound to GL_ARRAY_BUFFER. It
     * returns the slot index, not the GL buffer name, and needs the GL context current on the
     * calling thread.
     */
    public static int allocateVBO(int VBO_SIZE) {
        currentVBOIndex++;
        if (currentVBOIndex >= vboID.length) {
            int[] tmp = new int[vboID.length * 2];
            System.arraycopy(vboID, 0, tmp, 0, vboID.length);
            for (int i = vboID.length; i < tmp.length; i++) tmp[i] = -1;
            vboID = tmp;
        }
        
        if (vboID[currentVBOIndex] == -1) { // VBO not allocated yet
            GLES20.glGenBuffers(1, vboID, currentVBOIndex);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[currentVBOIndex]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VBO_SIZE, null, GLES20.GL_STATIC_DRAW);
            Log.d(TAG, "******** VBO " + currentVBOIndex + " Allocated ******** size=" + VBO_SIZE + " bytes");
        }
        return currentVBOIndex;
    }

    /**
     * Deletes every allocated buffer and marks its slot -1. currentVBOIndex is left unchanged.
     */
    public static void releaseVBO() {
        for (int i = 0; i < vboID.length; i++) {
            if (vboID[i] != -1) {
                GLES20.glDeleteBuffers(1, vboID, i);
                vboID[i] = -1;
            }
        }
    }
    
    /**
     * Collada transforms applied in list order after the object's own transform. It is null for
     * non-Collada models and box objects, and after setPosition or setOrientation has run on a
     * Collada model.
     */
    public ArrayList <ColladaTransform> transforms;
    
    /**
     * Deep copy that keeps only the type and the matrix or vector data of each entry. It returns
     * null when this object has no list.
     */
    private ArrayList<ColladaTransform> cloneColladaTransforms() {
        ArrayList<ColladaTransform> transforms = new ArrayList<ColladaTransform>();
        if (this.transforms == null) return null;
        for (int i = 0; i < this.transforms.size(); i++) {
            ColladaTransform transform = this.transforms.get(i);
            if (transform.type.equals("transform")) {
                ColladaTransform matrixCopy = new ColladaTransform ("transform");
                matrixCopy.matrix = new float [16];
                System.arraycopy(transform.matrix, 0, matrixCopy.matrix, 0, 16);
                transforms.add(matrixCopy);
            } else {
                ColladaTransform vectorCopy = new ColladaTransform(transform.type);
                vectorCopy.vector = new float[transform.vector.length];
                System.arraycopy(transform.vector, 0, vectorCopy.vector, 0, transform.vector.length);
                transforms.add(vectorCopy);
            }
        }
        return transforms;
    }
    
    /**
     * Before dropping the list, the vector of each "scale" entry is copied into scaleX/Y/Z (the
     * last one wins), so a direct position or orientation change keeps the Collada scale but loses
     * the translations, rotations and matrices. Afterwards checkArgs rejects Collada calls for
     * this object.
     */
    private void deleteColladaTransforms () {
        if (this.transforms == null) return;
        
        for (int i = 0; i < this.transforms.size(); i++) {
            ColladaTransform transform = this.transforms.get(i);
            
            if (transform.type.equals("scale")) {
            	scaleX = transform.vector[0];
            	scaleY = transform.vector[1];
            	scaleZ = transform.vector[2];
            }
        }
        this.transforms = null;
    }
    
    /**
     * The Z value is stored negated. The write happens under the scene lock so the transform pass
     * never reads a half-written position.
     */
    private void setPosition(float x, float y, float z) {
        synchronized (Lepton.SCENE) {
           this.x = x;
           this.y = y;
           this.z = -z;
           this.dirty = true;
        }
    }

    /**
     * theta is stored negated, like the XML constructor does.
     */
    private void setOrientation(float theta, float phi, float psi) {
        synchronized (Lepton.SCENE) {
           this.theta = -theta;
           this.phi   = phi;
           this.psi   = psi;
           this.dirty = true;
        }
    }

    /**
     * -1 restores inheritance from the parent. 0 skips this object in drawing and bounds, but its
     * children are still visited.
     */
    public void setAlpha(float a) {    
        synchronized (Lepton.SCENE) {
            this.alpha = a;
            this.dirty = true;
        }
    }

    public static void setScale(String objID, float scaleX, float scaleY, float scaleZ) {
    	setScale(objID, scaleX, scaleY, scaleZ, -1);
    }
    
    /**
     * A positive index selects from objectsVector by position; otherwise the lookup is by ID, so
     * setScale("a", 2, 2, 2) passes -1 and finds "a". Index 0 therefore cannot be addressed by
     * position. The new scale applies before the Collada list.
     */
    public static void setScale(String objID, float scaleX, float scaleY, float scaleZ, int index) {
        if (Lepton.MODEL == null || Lepton.MODEL.objects == null) return;
        LeptonObject object;
        if (index > 0) object = Lepton.MODEL.objectsVector.get(index);
        else object = Lepton.MODEL.objects.get(objID);
        if (object == null) {
            Log.e(TAG, "Invalid object ID in setScale: " + objID);
            return;
        }
        synchronized (Lepton.SCENE) {
            object.scaleX = scaleX;
            object.scaleY = scaleY;
            object.scaleZ = scaleZ;
            object.dirty = true;
        }
    }
    

    
    /** Calculate model transformations for all objects of the 3D model */
    public void calculateAllTransforms(boolean checkVisibility, boolean calcMinMaxZ) {
    	// Cleared here so that only marks raised during this pass trigger EHL.updateEHLs at the
    	// end.
    	EHL.dirties = false;

        // The global Z range is reset only when both flags are set, because only then does the
        // walk widen it again.
        if (checkVisibility && calcMinMaxZ) {
            Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
            Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        }
        synchronized (Lepton.SCENE) {
            // The root passes its own alpha and dirty flag as the parent values.
            this.calculateTransforms(Lepton.MODELVIEW_MATRIX, alpha, dirty, checkVisibility, calcMinMaxZ);
        }
        // Builds the mirror matrix MV · T(0, FLOOR_MIN_Y, 0) · S(1, -1, 1) · T(0, -FLOOR_MIN_Y,
        // 0), which reflects about the plane y = FLOOR_MIN_Y: a point 2 units above it maps to 2
        // units below. The walk starts at Lepton.SCENE and reuses the local transforms just built.
        if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !VR.ACTIVE)  {
            System.arraycopy(Lepton.MODELVIEW_MATRIX, 0, TEMP_MATRIX, 0, 16);
            MatrUtil.translateApply(TEMP_MATRIX, 0, Lepton.FLOOR_MIN_Y, 0); // apply reflection transform
            MatrUtil.scaleApply (TEMP_MATRIX, 1, -1, 1);
            MatrUtil.translateApply(TEMP_MATRIX, 0, -Lepton.FLOOR_MIN_Y, 0);
        
            synchronized (Lepton.SCENE) {
                Lepton.SCENE.calculateReflectionTransforms(TEMP_MATRIX);   
            }
        }
        if (EHL.dirties) EHL.updateEHLs();
    }

    /** Calculate this object's transformations */
    public void calculateTransforms(float[] m, float a, boolean parentDirty, boolean checkVisibility, boolean calcMinMaxZ) {
        // When nothing is dirty and no Z range is requested, the cached worldTransform is kept,
        // but the children are still visited because one can be dirty on its own. A rebuild sets
        // parentDirty, so every descendant recomputes its world transform.
        if (dirty || calcMinMaxZ || parentDirty) {
            // An alpha of exactly -1 inherits. For example, with a parent at 0.5 and a child at
            // 0.8, Collada models give 0.4 and other models give 0.8.
            if (this.alpha == -1.0) {
                effectiveAlpha = a;
            } else {
                if (Lepton.MODEL.COLLADA) {
                    effectiveAlpha = this.alpha * a; // transparent parent has more impact than translucent child
                } else {
                    effectiveAlpha = this.alpha;
                }
            }

            // The two arrays are allocated on each call. This branch never clears dirty, so a
            // billboard is recomputed on every pass.
            if (billboardMode) {
                float[] viewPosition = new float[4];
                float[] position = new float[] { x, y, z, 1 };
                MatrUtil.multiplyByVec4(viewPosition, m, position);
                MatrUtil.loadTranslate (localTransform, viewPosition[0], viewPosition[1], viewPosition[2]);
                System.arraycopy(localTransform, 0, this.worldTransform, 0, 16);
            } else {
                // The local transform is rebuilt when the object is dirty, or when point lights
                // are on and normalTransform has not been built yet.
                if (dirty || Lepton.POINT_LIGHTS_ENABLED && normalTransform == null) {
                    hasIdentityTransform = true;
                    if (Lepton.POINT_LIGHTS_ENABLED) {
                        if (this.normalTransform == null) this.normalTransform = new float [16];
                        MatrUtil.loadIdentity(normalTransform);
                    }
                    if (x != 0 || y != 0 || z != 0) hasIdentityTransform = false;
                    MatrUtil.loadTranslate (localTransform, x, y, z);
                    if (this.theta != 0 || this.phi != 0 || this.psi != 0) {
                        hasIdentityTransform = false;
                        // T(pivot)·R·T(-pivot) rotates about the pivot. Without the closing
                        // translation, the object would also be shifted by the pivot offset.
                        boolean hasPiv = pivX != 0 || pivY != 0 || pivZ != 0;
                        if (hasPiv) MatrUtil.translateApply(localTransform, pivX, pivY, pivZ);
                    	if (Lepton.POINT_LIGHTS_ENABLED) {
                            if (theta != 0) MatrUtil.rotateYApply(normalTransform, theta);
                            if (phi   != 0) MatrUtil.rotateXApply(normalTransform, phi);
                            if (psi   != 0) MatrUtil.rotateZApply(normalTransform, psi);
                    	}
                        // Post-multiplied in the order Y, X, Z, so vertices are rotated about Z
                        // first. theta, phi and psi map to the Y, X and Z axes.
                        if (theta != 0) MatrUtil.rotateYApply(localTransform, theta);
                        if (phi   != 0) MatrUtil.rotateXApply(localTransform, phi);
                        if (psi   != 0) MatrUtil.rotateZApply(localTransform, psi);
                        if (hasPiv) MatrUtil.translateApply(localTransform, -pivX, -pivY, -pivZ);
                    }
                    // Applied after the rotations in the matrix product, so vertices are scaled
                    // along the object's own axes before they are rotated.
                    if (scaleX != 1 || scaleY != 1 || scaleZ != 1) {
                    	hasIdentityTransform = false;
                        MatrUtil.scaleApply (localTransform, scaleX, scaleY, scaleZ);
                    }
                    // Apply Collada transforms
                    boolean anim = false;
                    if (Lepton.MODEL.COLLADA && this.transforms != null) {
                        hasIdentityTransform = false;
                        // Runs before the loop because it rewrites the rotate entries that the
                        // loop reads next.
                        if (startColladaAnimationTime > 0) anim = animateColladaAngles();
                        
                        for (int i = 0; i < this.transforms.size(); i++) {
                            ColladaTransform transform = this.transforms.get(i);

                            // The entries are applied innermost-last after the object's own
                            // transform. Translate and scale entries with a running animation are
                            // stepped first, and any step that reports progress keeps the object
                            // dirty.
                            switch (transform.enumType) {
                                case TRANSFORM:
                                    // TRANSFORM needs tempMatrix, which the attribute and
                                    // copy constructors allocate.
                                    MatrUtil.multiply(tempMatrix, localTransform, transform.matrix);
                                    System.arraycopy (tempMatrix, 0, localTransform, 0, 16);
                                    break;
                                    
                                case TRANSLATE:
                                    if (transform.startAnimationTime > 0) anim |= transform.animate(this);
                                    MatrUtil.translateApply (localTransform, transform.vector[0], transform.vector[1], transform.vector[2]);
                                    break;
                                    
                                case ROTATE:
                                    // A rotate vector holds the axis in [0..2] and the angle in
                                    // [3]. A zero angle leaves both matrices untouched.
                                    if (transform.vector[3] != 0) {
                                    	if (Lepton.POINT_LIGHTS_ENABLED) MatrUtil.rotateApply(normalTransform, transform.vector[3], transform.vector[0], transform.vector[1], transform.vector[2]);
                                        MatrUtil.rotateApply(localTransform, transform.vector[3], transform.vector[0], transform.vector[1], transform.vector[2]);
                                    }
                                    break;
                                    
                                case SCALE:
                                    if (transform.startAnimationTime > 0) anim |= transform.animate(this);
                                    MatrUtil.scaleApply (localTransform, transform.vector[0], transform.vector[1], transform.vector[2]);
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    // dirty stays true only if some animation is still running, so the next pass
                    // rebuilds again. dirtyVisibility makes getMinMaxY recompute reflection
                    // visibility, and parentDirty forces the children to recompute.
                    Lepton.dirtyMinY = true;
                    this.dirty = anim;
                    this.dirtyVisibility = true;
                    parentDirty = true;
                }
// calculate usual world transform multiplication
                if (hasIdentityTransform) {
                	System.arraycopy(m, 0, worldTransform, 0, 16);
                } else {
                	MatrUtil.multiply4x3 (worldTransform, m, localTransform);
                }
            }
            // A recomputed transform invalidates this node's EHL and any EHL objects linked
            // through ehlObject. calculateAllTransforms then updates them once.
            if (parentDirty) {
                if (this.isEHL) { ehl.dirty = true; EHL.dirties = true;}
                if (this.ehlObject != null) {
                    for (int i = 0; i < ehlObject.size(); i++) {
                        ehlObject.elementAt(i).ehl.dirty = true;
                        EHL.dirties = true;
                    }
                }
            }
            // Only visible, non-EHL meshes widen the global Z range.
            if (calcMinMaxZ && checkVisibility && hasMesh && !isEHL && (effectiveAlpha > 0)) {
                transformBoundingBox(worldTransform); // update the global min/max Z
            }
        }
        
        // Null entries are skipped. Each child receives this world transform, the effective alpha
        // and the possibly raised parentDirty.
        if (this.children != null) {
            int cnt = this.children.length;
            for (int i = 0; i < cnt; i++)
                if (this.children[i] != null)
                    this.children[i].calculateTransforms(worldTransform, effectiveAlpha, parentDirty, checkVisibility, calcMinMaxZ);
        }
    }

    /**
     * Composes local transforms from the root down, without the view matrix. Each level writes its
     * parent's product into its own tempMatrix, then multiplies into the shared tempMatrix1 and
     * copies out at once, because the caller reuses tempMatrix1.
     */
    public void recalcWorldTransform(float[] dest) {
        if (parent != null) {
            parent.recalcWorldTransform(tempMatrix);
            MatrUtil.multiply(tempMatrix1, tempMatrix, localTransform);
            System.arraycopy(tempMatrix1, 0, dest, 0, 16);
        } else System.arraycopy(localTransform, 0, dest, 0, 16);   
    }
    
    /** Recalculate min/max Z for the scene from the current world transforms */
    public void calculateMinMaxZ() {
        // Nothing is rebuilt here; the walk reads the worldTransform cached by the last transform
        // pass.
        Lepton.GLOBAL_MIN_Z = Float.POSITIVE_INFINITY;
        Lepton.GLOBAL_MAX_Z = Float.NEGATIVE_INFINITY;
        this.calculateMinMaxZ(Lepton.MODELVIEW_MATRIX, alpha, dirty);
    }

    /**
     * Recomputes effective alpha with the same rule as calculateTransforms, so an alpha change
     * made since the last pass affects which meshes count.
     */
    public void calculateMinMaxZ(float[] m, float a, boolean parentDirty) {
        if (this.alpha == -1.0) {
            effectiveAlpha = a;
        } else {
            if (Lepton.MODEL.COLLADA) {
                effectiveAlpha = this.alpha * a; // transparent parent has more impact than translucent child
            } else {
                effectiveAlpha = this.alpha;
            }
        }

        if (hasMesh && !isEHL && (effectiveAlpha > 0)) {
            transformBoundingBox(worldTransform);
        }
        if (this.children != null) {
            int cnt = this.children.length;
            for (int i = 0; i < cnt; i++)
                if (this.children[i] != null)
                    this.children[i].calculateMinMaxZ(worldTransform, effectiveAlpha, parentDirty);
        }
    }
    
    /**
     * Each entry in children must be non-null here, since none is skipped.
     */
    private void calculateReflectionTransforms (float[] m) {
        MatrUtil.multiply4x3(reflectionWorldTransform, m, localTransform);
        if (this.children != null) {
            int cnt = this.children.length;
            for (int i = 0; i < cnt; i++) {
                this.children[i].calculateReflectionTransforms(reflectionWorldTransform);
            }
        }
    }

    public void renderScene()
    {
    	if (LeptonRenderer.CHECK_GL_ERROR) LeptonRenderer.checkGLError("renderScene 0");
    	// Makes this object's world transform the current model-view for everything drawn below
    	// it.
    	System.arraycopy (worldTransform, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
        
        if (LeptonRenderer.REFLECTION_PASS) MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform);
        else                          MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        
        // Binds buffer 0 and resets the cached bound-texture IDs, so the first material drawn
        // binds its texture again.
        LeptonRenderer.setGlobalBufferObject (0, true);
                
        LightMap.currentlyBoundLightMapTexID = -1;
        LeptonTexture.currentlyBoundTexture = -1;
        // Uniforms 12 and 13, which carry du and dv, are zeroed for the colour passes.
        if (!LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            Uniforms.setUniform1f(12, 0);
            Uniforms.setUniform1f(13, 0);

        }
    	render();
    }

    /** Render this object and its children */
    public void render() {
        // Shared counter for the material run length and the child count.
        int cnt;
        
        // The whole subtree is skipped, not just this node.
        if (Lepton.DETECT_HOTSPOTS && LeptonRenderer.REFLECTION_PASS) return; // no reflection rendering for hotspot detection
        
        // The first render of a visible mesh triggers the static getMinMaxY, which walks the
        // entire scene from Lepton.SCENE and fills materialVisibleInReflection.
        if (this.materialVisibleInReflection == null && hasMesh && !isEHL && (effectiveAlpha > 0)) getMinMaxY();     // the instruction sequence matters!
        // Uploads box geometry. The size is floats × 4 bytes: 6 vertices × 8 floats × 4 = 192
        // bytes. vboIndex 0 means a VBO of exactly that size is allocated. The data goes to offset
        // 0, so vertexIndex becomes 0, and copies made from this object are pointed at the same
        // place.
        if (this.boxMeshNotLoaded) {
            int size = VERTEX_BUFFER.length * 4;
            if (vboIndex == 0) vboIndex = allocateVBO(size);
            vertexIndex = 0; // moved to the start of the VBO
            LeptonRenderer.setGlobalBufferObject (vboIndex, false);
            GLES20.glBufferSubData (GLES20.GL_ARRAY_BUFFER, 0, size, FloatBuffer.wrap(VERTEX_BUFFER));
            boxMeshNotLoaded = false;
            if (clones != null) {
	            for (int i = 0; i < clones.size(); i++) { // change vboIndex for all clones
	                LeptonObject cln = clones.elementAt(i);
	                cln.vboIndex = vboIndex; cln.vertexIndex = vertexIndex; cln.boxMeshNotLoaded = false;
	            }
            }
        }

    	// Runs once per object, bending normals around the point (0, 0, -camera distance) in view
    	// space. worldTransform includes the model-view, so the transformed positions are in that
    	// space.
    	if (Lepton.SPHERICAL_NORMALS && !sphericalNormalsApplied && hasMesh && !isEHL && Lepton.MODEL.sphericalNormalsScale > 0) {
    		float camDist = LeptonView.CAMERA.dist;
    		Log.e(TAG, "Calc sph normals for " + objID + " dist=" + camDist);
    		
    		sphericalNormals (worldTransform, VERTEX_BUFFER, faces * 3, Lepton.MODEL.sphericalNormalsScale, 0, 0, -camDist);
            // Writes into this object's VBO. The byte offset is vertexIndex × 32, so vertexIndex
            // 300 gives 9,600. The length covers faces × 3 vertices.
            LeptonRenderer.setGlobalBufferObject (vboIndex, false);
            GLES20.glBufferSubData (GLES20.GL_ARRAY_BUFFER, vertexIndex * 8 * 4,  faces * 3 * 8 * 4, FloatBuffer.wrap(VERTEX_BUFFER));
            // The RAM copy is kept only when hasAlphaTriangles reports a translucent material.
            if (!hasAlphaTriangles()) VERTEX_BUFFER = null; // unload the RAM buffer to save memory
            sphericalNormalsApplied = true;
    	}
        
        boolean isTracked = false;
        // Hotspot tracking runs only in the main colour pass. The MVP is computed early so
        // trackHotspot sees this frame's matrix, and isTracked prevents a second computation
        // below.
        if (!LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
            if (trackedHotspots != null && trackedHotspots.size() > 0) {
                isTracked = true;
                MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
                for (int i = 0; i < trackedHotspots.size(); i++) {
                    LeptonHotspot hs = trackedHotspots.elementAt(i);
                    trackHotspot (hs);
                }
            }
            
            if (Lepton.TRACK_HOTSPOT != null && objID.equals(Lepton.TRACK_HOTSPOT.objectID)) {
            	MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            	trackHotspot(Lepton.TRACK_HOTSPOT);
                // Counted once per render of the tracked object. trackHotspot reports only when
                // this count is a multiple of 3.
                LeptonRenderer.trackCount++;
                isTracked = true;
            } 
        }
        
        // Objects without a mesh, non-EHL objects and objects with zero effective alpha only pass
        // the walk on to their children.
        if ((hasMesh || isEHL) && (effectiveAlpha > 0)) {
            boolean isPointLit = false;
            // Shader choice applies only to the main colour pass with point lights on. Point-lit
            // objects draw with blending disabled.
            if (Lepton.POINT_LIGHTS_ENABLED && !LeptonRenderer.REFLECTION_PASS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW && !Lepton.RENDER_FOR_DIGGER) {
            	if (this.isPointLit) {
            		Shaders.useProgram (Shaders.POINT_LIGHT_SHADER);
                    PointLights.setNormalMatrix(this);
                    GLES20.glDisable(GLES20.GL_BLEND);
            		isPointLit = true;
            	} else Shaders.useProgram (Shaders.MAIN_SHADER);
            	
                
            }


            if (LeptonRenderer.REFLECTION_PASS) MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, reflectionWorldTransform);
            else if (!isTracked) MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            if (!this.isPointLit && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
                Uniforms.setUniform1f(12, du);
                Uniforms.setUniform1f(13, dv);
            }
            // In hotspot detection, the object's colour encodes objIndex so a read-back pixel
            // identifies it.
            if (Lepton.DETECT_HOTSPOTS) {
                setObjectColor(objIndex);
            }
            
            if (RENDER_ONLY == null || objID.equals(RENDER_ONLY)) {

            	// A fully opaque object in the shadow pass is drawn in a single call covering all
            	// faces × 3 vertices. Translucent ones go through the per-material path.
            	if (Lepton.SHADOW_VISIBLE && LeptonRenderer.RENDER_SHADOW && effectiveAlpha == 1f) {
                    Uniforms.setUniformMatrix4x4 (0, projectionModelViewMatrix);
                    GLES20.glDrawArrays (GLES20.GL_TRIANGLES, this.vertexIndex, faces * 3);
            	} else {
	                boolean hasAlpha, fade, opaque;
	                int s, materialIndex, materialTriangles;
	                LeptonMaterial material;
	                boolean mvpVisible, first = true;
	                s = 0;
	                // s is the running vertex offset, equal to 3 × the sum of the earlier runs'
	                // triangle counts. With matCount {10, 4}, run 0 uses vertices vertexIndex to
	                // vertexIndex + 29, and run 1 starts at s = 30.
	                for (int i = 0; i < this.matLen; i++) {
	                    materialIndex = this.mat[i];
	                    materialTriangles = this.matCount[i];
	                    cnt = materialTriangles;
	                    material = Lepton.MODEL.materials.get(materialIndex);
	                    // Materials with alpha at or below 0.01 are skipped entirely, but s still
	                    // advances at the end of the loop.
	                    if (material.alpha > 0.01f) {
	                        // Each run is culled against the MVP with its own bounding box. EHL
	                        // objects and digger rendering skip this test.
	                        if (Lepton.OM_CULL && !Lepton.RENDER_FOR_DIGGER && !isEHL) {
	                            mvpVisible = !ombbox[i].isCulled(projectionModelViewMatrix);
	                        } else mvpVisible = true;
	                    
	                        if (mvpVisible) {
	                            hasAlpha = material.hasAlpha();
	                            fade = effectiveAlpha < 1;
	                                // Fading is turned into alpha so the run goes to the alpha
	                                // batch queue instead of the fading queue.
	                                if (fade && RENDER_FADED_AS_ALPHA) {
	                                	hasAlpha = true;
	                                	fade = false;
	                                }
	                            // translucent materials are skipped when hotspots behind them are allowed
	                            if (!Lepton.DETECT_HOTSPOTS || !LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT || !hasAlpha && !fade) {
	                                // In hotspot detection everything that gets this far is drawn
	                                // directly as opaque.
	                                opaque = Lepton.DETECT_HOTSPOTS || !hasAlpha && !fade;

	                                boolean mulAlpha = false;

	                                int alphaTriangles = 0;
	                                // Translucent work is queued rather than drawn. In the
	                                // reflection pass nothing is queued and opaque stays false, so
	                                // translucent runs are absent from the reflection.
	                                if (!opaque && !LeptonRenderer.REFLECTION_PASS) {
	                                    if (hasAlpha) {
                                            // alphaCount[i] counts the leading triangles of run i
                                            // that are translucent, and -1 means unknown. With cnt
                                            // 10 and alphaCount 3, vertices 0–8 are queued; the
                                            // other 7 triangles are queued too when fading,
                                            // otherwise drawn directly from vertex 9. When all 10
                                            // are translucent, nothing is drawn directly.
                                            if (Lepton.DETECT_FAKE_ALPHA) {
                                                if (alphaCount != null && alphaCount[i] != -1) {
                                                    if (alphaCount[i] > 0)
                                                        LeptonRenderer.addAlphaBatch(this, material, vertexIndex + s, alphaCount[i] * 3, effectiveAlpha, isEHL, false, mulAlpha);
                                                    if (cnt - alphaCount[i] > 0) {
                                                    	alphaTriangles = alphaCount[i];
                                                        if (fade) {
                                                            cnt = cnt - alphaTriangles;
                                                            if (cnt > 0) LeptonRenderer.addAlphaBatch(this, material, alphaTriangles * 3 + (vertexIndex + s), cnt * 3, effectiveAlpha, isEHL, false, mulAlpha);
                                                       } else {
                                                           opaque = true;
                                                       }
                                                    }
                                                } else {
                                                    LeptonRenderer.addAlphaBatch(this, material, vertexIndex + s, cnt*3, effectiveAlpha, isEHL, false, mulAlpha);
                                                }
                                            } else {
                                                // Without fake-alpha detection, the whole run is
                                                // queued unless only opaque geometry is requested.
                                                if (!Lepton.RENDER_OPAQUE_ONLY) LeptonRenderer.addAlphaBatch(this, material, vertexIndex + s, cnt*3, effectiveAlpha, isEHL, false, mulAlpha);
                                            }
	                                    }
	                                    // A faded opaque material is queued whole, using the run's
	                                    // full triangle count.
	                                    if (fade && !hasAlpha) LeptonRenderer.addFadingBatch(this, material, vertexIndex + s, materialTriangles*3, effectiveAlpha, isEHL, false, mulAlpha);
	                                }
	                            
	                                if (opaque) {
	                                    if (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH && !LeptonRenderer.RENDER_SHADOW) {
	                                    	// Material state is skipped for detection, depth and
	                                    	// shadow passes, where the colour, depth or MVP is all
	                                    	// that matters.
	                                    	material.setMaterialProperties(effectiveAlpha, this, isPointLit);
	                                    }
	                
	                                    // The matrices are uploaded once per object, at its first
	                                    // directly drawn run.
	                                    if (first) {
	                                    	Uniforms.setUniformMatrix4x4 (0, projectionModelViewMatrix);
	                                        if (!LeptonRenderer.RENDER_SHADOW) {
		                                        if (LeptonRenderer.REFLECTION_PASS) Uniforms.setUniformMatrix4x4 (1, this.reflectionObjectTransform);
		                                        else                               Uniforms.setUniformMatrix4x4 (1, this.worldTransform);
	                                        }
	                                        first = false;
	                                    }                      
	                                    
	                                    if (Lepton.DETECT_HOTSPOTS) LeptonMaterial.enableCullFace (!material.backface);
	                                        // EHL nodes draw through their EHL instead of the
	                                        // vertex buffer.
	                                        if (isEHL) {
	                                            if (this.ehlReady && (RENDER_ONLY == null || RENDER_ONLY.equals(objID)) && Lepton.RENDER_EHL) ehl.render();
	                                        } else {
	                        					if (RENDER_ONLY == null || RENDER_ONLY.equals(objID)) {
	                            					if (!Lepton.RENDER_ALPHA_ONLY) {
	                            						LeptonRenderer.setGlobalBufferObject (vboIndex, false);
	                            						// Skips the alphaTriangles translucent triangles that were
	                            						// already queued as a batch.
	                            						GLES20.glDrawArrays (GLES20.GL_TRIANGLES, this.vertexIndex + s + alphaTriangles * 3, (cnt - alphaTriangles) * 3);
	                            					}
	                            					// Only the directly drawn triangles are counted.
	                            					// Queued ones are counted when renderBatch draws
	                            					// them.
	                            					if (LeptonRenderer.REFLECTION_PASS) Lepton.REFL_TRI_COUNT += cnt - alphaTriangles;
	                            					else                               Lepton.TRI_COUNT += cnt - alphaTriangles;
	                            					Lepton.BATCH_COUNT ++;
	                        					}
	                                        }
	                                    }
	                                }
	                            }
	                        }

	                	// Advanced for every run, including skipped and culled ones, so later runs
	                	// keep their correct offsets.
	                	s += materialTriangles * 3;
	                }
            	}
            }
        }
        // Children render regardless of this object's alpha; each is gated by its own
        // effectiveAlpha.
        if (this.children != null) {
            cnt = this.children.length;
            for (int i = 0; i < cnt; i++)
                this.children[i].render();
        }
    }
    	
    public void renderBatch (LeptonRenderer.AlphaBatch ab, boolean surfaceAttrsChanged) {
        // Draws a batch queued by render. The matrices and texture offsets come from the object
        // this is called on, while the buffer and vertex range come from the batch. The MVP must
        // still hold the value render computed this frame.
        if (Lepton.DETECT_HOTSPOTS) {
            setObjectColor (objIndex);
        } else if (surfaceAttrsChanged && (!Lepton.DETECT_HOTSPOTS && !LeptonRenderer.RENDER_DEPTH)) ab.mat.setMaterialProperties(ab.effectiveAlpha, ab.object);
        else LeptonMaterial.enableCullFace(!ab.mat.backface);
        
        if (surfaceAttrsChanged) {
            Uniforms.setUniform1f(12, du);
            Uniforms.setUniform1f(13, dv);
        }
     
        Uniforms.setUniformMatrix4x4 (0, projectionModelViewMatrix);
        Uniforms.setUniformMatrix4x4 (1, worldTransform);        

        if (ab.isEHL) {
            if (ab.object.ehlReady && (RENDER_ONLY == null || RENDER_ONLY.equals(ab.object.objID))) ab.object.ehl.render();
        } else {
			if (        RENDER_ONLY == null || RENDER_ONLY.equals(ab.object.objID)) {
				LeptonRenderer.setGlobalBufferObject (ab.object.vboIndex, false);
                GLES20.glDrawArrays (GLES20.GL_TRIANGLES, ab.offset, ab.length);
                // A batch length counts vertices, so a length of 30 adds 10 triangles.
                Lepton.ALPHA_TRI_COUNT += ab.length / 3;
                Lepton.BATCH_COUNT ++;
            }
        }
    }
    
    
    
    /** Transform this object's bounding box and update the global min/max Z */
    private void transformBoundingBox(float [] tm) {
        // A null bounding box leaves the global range unchanged. Otherwise each of the 8 corners
        // is transformed to view-space Z, and the global minimum and maximum are widened.
        if (bb == null) return;
        
        float z;
        
        for (int i = 0; i < 8; i++) {
            z = MatrUtil.multiplyByVecZ (tm, bb[i]);
            if (z < Lepton.GLOBAL_MIN_Z) Lepton.GLOBAL_MIN_Z = z;
            if (z > Lepton.GLOBAL_MAX_Z) Lepton.GLOBAL_MAX_Z = z;
        }
    }
    
    /**
     * Result holder for screenCoords and screenCoords2. It is an inner class, so each instance is
     * bound to an enclosing object.
     */
    class ScreenCoords {
        /** Screen X coordinate */
        public int x;
        /** Screen Y coordinate */
        public int y;
        /** Normalized Z coordinate */
        public float z;
    }

    /** Translate this object's coordinates to the Screen coordinates. */
    public ScreenCoords screenCoords (float x, float y, float z) {
        // For an object with zero alpha, render never refreshed its MVP, so it is computed here.
        // NDC x maps to (x + 1) / 2 × width, so 0 gives 540 on a 1080-pixel framebuffer. y is
        // flipped over the height less the toolbar: with H 1920, toolbar 120 and NDC 0, y = 1920 −
        // 900 + 1 = 1021.
        float[] PRJVEC = new float[3];
        float[] point = new float[] {x, y, z};
        if (effectiveAlpha == 0) MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
        MatrUtil.multiplyProjectionByVec3(PRJVEC, projectionModelViewMatrix, point);

        ScreenCoords vec = new ScreenCoords();
        vec.x = Math.round((PRJVEC[0] + 1f) / 2f * LeptonRenderer.framebufferWidth);
        vec.y = LeptonRenderer.framebufferHeight - Math.round((PRJVEC[1] + 1f) / 2f * (LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT)) + 1;
        vec.z = PRJVEC[2]; 

        return vec;
    }
    

    /**
     * Same as screenCoords but over the full framebuffer height, with no toolbar and no MVP
     * refresh. NDC y 1 gives y = 1. The caller must have set this frame's MVP.
     */
    public ScreenCoords screenCoords2 (float x, float y, float z) {
        float[] PRJVEC = new float[3];
        float[] point = new float[] {x, y, z};
        MatrUtil.multiplyProjectionByVec3(PRJVEC, projectionModelViewMatrix, point);

        ScreenCoords vec = new ScreenCoords();
        vec.x = Math.round((PRJVEC[0] + 1f) / 2f * LeptonRenderer.framebufferWidth);
        vec.y = LeptonRenderer.framebufferHeight - Math.round((PRJVEC[1] + 1f) / 2f * LeptonRenderer.framebufferHeight) + 1;
        vec.z = PRJVEC[2]; 

        return vec;
    }
    
    /** Set object color for hotspot detection */
    static public void setObjectColor(int objIndex) {
        // With FBO detection the colour is black. Otherwise the low 9 bits of objIndex are split
        // into three 3-bit channels, each shifted left 5: objIndex 83 (binary 001 010 011) gives r
        // 32, g 64, b 96 out of 255. Indices 512 apart share a colour.
        float r, g, b;
        
        if (LeptonHotspot.USE_FBO) r = g = b = 0;
        else {
            r = (((objIndex >> 6) & 7) << 5) / 255f;
            g = (((objIndex >> 3) & 7) << 5) / 255f;
            b = (((objIndex     ) & 7) << 5) / 255f;
        }
        
        Uniforms.setUniform4f (2, r, g, b, 0);
        Uniforms.setUniform1i (3, 0);
        Uniforms.setUniform1i (4, 0);
        Uniforms.setUniform1i (5, 0);
        GLES20.glDisable (GLES20.GL_BLEND);
    }
    
    /** Report the tracked hotspot's screen position to the client app */
    private static int lastHotspotX, lastHotspotY;
    /**
     * Throttled to every third tracked render. lastHotspotX/Y are static, so they are shared by
     * every tracked hotspot.
     */
    private void trackHotspot (LeptonHotspot hs) {
        if (LeptonRenderer.trackCount % 3 != 0) return;

        ScreenCoords v = screenCoords2 (hs.x, hs.y, hs.z);

        // Only points inside the framebuffer are reported, and an unchanged position is skipped
        // unless Z reporting is on.
        if (v.x >= 0 && v.x <= LeptonRenderer.framebufferWidth && v.y >= 0 && v.y <= LeptonRenderer.framebufferHeight) {
            if (v.x != (lastHotspotX) || v.y != (lastHotspotY) || LeptonRenderer.TRACKED_HOTSPOT_Z) {
                float scaledDensity = UI.USE_SCALED_DENSITY ? Lepton.scaledDensity : 1;
                if (hs == Lepton.TRACK_HOTSPOT) {
                    // Coordinates are divided by the scaled density when UI asks for it. For
                    // example, (540, 1021) at density 3 reports 180.0 and about 340.33.
                    UI.fireEvent("trackHotspot('" + hs.hotspotID + "'," + (v.x / scaledDensity) + "," + (v.y / scaledDensity) + ")");
                	UI.postSceneChange();
                } else if (LeptonRenderer.trackedHotspotsList != null) {
                    // List hotspots are appended as "id x y " plus an optional z, for
                    // LeptonRenderer to send later.
                    LeptonRenderer.trackedHotspotsList.append(hs.hotspotID).append(" ").append(v.x / scaledDensity).append(" ").append(v.y / scaledDensity).append(" ");
                    if (LeptonRenderer.TRACKED_HOTSPOT_Z) {
                        // z of the transformed hotspot position
                        float z = MatrUtil.multiplyByXYZ_Z(worldTransform, hs.x, hs.y, hs.z);
                        LeptonRenderer.trackedHotspotsList.append(z).append(" ");
                    }
                }
            }
            lastHotspotX = v.x; lastHotspotY = v.y;
        }

    }

    /**
     * Per-object scratch for the transformed vertex position in sphericalNormals.
     */
    private float[] xyz = new float[3];

    /** Bend vertex normals away from the given center point and renormalize them */
    private void sphericalNormals(float[] m, float[] vb, int count, float scale, float cx, float cy, float cz) {
        // count is a vertex count (faces × 3), and each vertex takes 8 floats: position 0–2, UV
        // 3–4, normal 5–7, the same layout that addBoxVertex writes.
        for (int i = 0; i < count; i++) {
            int ofs = i * 8;
            MatrUtil.multiplyByVec3(this.xyz, m, vb, ofs);
            float[] xyz = this.xyz;
            float dx = xyz[0] - cx;
            float dy = xyz[1] - cy;
            float dz = xyz[2] - cz;
            // The magnitude of d is estimated as the sum of absolute components × 0.618034. For d
            // = (3, 0, 4), r ≈ 4.326, |d|² = 25, and k = 2r·scale / (r² + |d|²) ≈ 0.198 × scale.
            float r = (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) * 0.618034f;
            float k = (r + r) * scale / (r * r + (dx * dx + dy * dy + dz * dz));
            int nx = ofs + 5;
            vb[nx] += dx * k;
            int ny = ofs + 6;
            vb[ny] += dy * k;
            int nz = ofs + 7;
            vb[nz] += k * dz;
            float len2 = vb[nx] * vb[nx] + vb[ny] * vb[ny] + vb[nz] * vb[nz];
            // Rescales the bent normal to about unit length without a square root. When len2
            // equals a², b = a and norm = 1/a, which is exactly 1/√len2.
            float a = (scale + 1f) * 0.75f;
            float b = (a * a + len2) / (a + a);
            float norm = (b + b) / (b * b + len2);
            vb[nx] *= norm;
            vb[ny] *= norm;
            vb[nz] *= norm;
        }
    }

    /**
     * True as soon as any material has alpha below 1, has swaps, or has a texture with alpha. An
     * object with no materials gives false.
     */
    public boolean hasAlphaTriangles() {
        for (int i = 0; i < matLen; i++) {
            LeptonMaterial material = Lepton.MODEL.materials.get(mat[i]);
            if (material.alpha < 1 || material.hasSwaps) return true;
            if (material.texture != null && material.texture.hasAlpha) return true;
        }
        return false;
    }
    
    /**
     * Gate for the static Collada API. It logs and returns null for non-Collada models, unknown
     * IDs, or objects whose list has been removed.
     */
    private static LeptonObject checkArgs(String method, String objID) {
        if (!Lepton.MODEL.COLLADA) {
            Log.e(TAG, method + " can't be applied to non-Collada model");
            return null;
        }
        LeptonObject object = Lepton.MODEL.objects.get(objID);
        if (object == null) {
            Log.e(TAG, "Invalid objID in " + method + ": " + objID);
            return null;
        }
        // A box object has no list, and setPosition/setOrientation drop it.
        if (object.transforms == null) {
            Log.e(TAG, method + " can't be applied to " + objID + ", which has no Collada transforms");
            return null;
        }
        return object;
    }
    
	/**
	 * Formats with Float.toString, so ("obj1", 1, 2.5, 0) runs "obj1(1.0,2.5,0.0);".
	 */
	private static void callback3f(String cb, float a, float b, float c) {
		String execString = cb + "(" + a + "," + b + "," + c + ");";
		UI.execute(execString);		
	} 

	/**
	 * Wraps the argument in single quotes, running for example "done('obj1');".
	 */
	private static void callback1s(String cb, String a) {
		String execString = cb + "('" + a + "');";
		UI.execute(execString);		
	}
    
    /**
     * arg is not used by the lookup; the reply goes to a script function named after objID.
     */
    public static void getColladaTranslate(String objID, String arg) {
        LeptonObject object = checkArgs("getColladaTranslate", objID);
        if (object == null) return;
        object.getColladaTranslate(arg);
    }

    /**
     * Ensures that entry 0 is a translate, inserting a zero translate at the front if it is not.
     * This changes the list permanently but not the pose.
     */
    private void getColladaTranslate(String args) {
        ColladaTransform trans = null;
        if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            trans = new ColladaTransform("translate");
            trans.vector = new float[4];
            trans.vector[0] = 0;
            trans.vector[1] = 0;
            trans.vector[2] = 0;
            transforms.add(0, trans);
        }
        trans = transforms.get(0);
        callback3f(objID, trans.vector[0], trans.vector[1], trans.vector[2]);
    }
    
public static void getColladaRotate(String objID, String arg) {
	LeptonObject object = checkArgs("getColladaRotate", objID);
	if (object == null) return;
	object.getColladaRotate(arg);
	}

	/**
	 * Angles found by getColladaAngles, mapped Y→theta, X→phi, Z→psi.
	 */
	private float colladaTheta, colladaPhi, colladaPsi;

    private void getColladaRotate(String args) {
        getColladaAngles();
        callback3f(objID, colladaTheta, colladaPhi, colladaPsi);
    }
    
    private void getColladaAngles() {
        // -1000000 marks an angle as not found yet.
        colladaTheta = colladaPhi = colladaPsi = -1000000;
        for (int i = 0; i < transforms.size(); i++) {
            ColladaTransform trans = transforms.get(i);
            if (trans.type.equals("rotate")) {
                // The first rotate entry with axis component exactly 1 wins for each axis;
                // rotations about any other axis are left alone.
                if (colladaPhi == -1000000 && trans.vector[0] == 1) colladaPhi = trans.vector[3];
                else if (colladaTheta == -1000000 && trans.vector[1] == 1) colladaTheta = trans.vector[3];
                else if (colladaPsi == -1000000 && trans.vector[2] == 1) colladaPsi = trans.vector[3];
            }
        }
        // Missing axes are added as zero-angle rotates at positions 1, 2 and 3, behind the
        // translate at 0. A list holding only a translate becomes [translate, Z, Y, X], so
        // vertices rotate about X first.
        if (colladaPsi == -1000000) {
            ColladaTransform rotPsi = new ColladaTransform("rotate");
            rotPsi.vector = new float[4];
            rotPsi.vector[0] = 0;
            rotPsi.vector[1] = 0;
            rotPsi.vector[2] = 1;
            rotPsi.vector[3] = 0;
            transforms.add(1, rotPsi);
            colladaPsi = 0;
        }
        if (colladaTheta == -1000000) {
            ColladaTransform rotTheta = new ColladaTransform("rotate");
            rotTheta.vector = new float[4];
            rotTheta.vector[0] = 0; rotTheta.vector[1] = 1; rotTheta.vector[2] = 0; rotTheta.vector[3] = 0;
            transforms.add(2, rotTheta);
            colladaTheta = 0;
        }
        if (colladaPhi == -1000000) {
            ColladaTransform rotPhi = new ColladaTransform("rotate");
            rotPhi.vector = new float[4];
            rotPhi.vector[0] = 1; rotPhi.vector[1] = 0; rotPhi.vector[2] = 0; rotPhi.vector[3] = 0;
            transforms.add(3, rotPhi);
            colladaPhi = 0;
        }
    }    

public static void getColladaScale(String objID, String arg) {
	LeptonObject object = checkArgs("getColladaScale", objID);
	if (object == null) return;
	object.getColladaScale(arg);
}

	/**
	 * Uses the first scale entry, or appends a (1, 1, 1) scale at the end of the list when there
	 * is none.
	 */
	private void getColladaScale(String args) {
	ColladaTransform scale = null;
	for (int i = 0; i < transforms.size(); i++) {
            ColladaTransform trans = transforms.get(i);
            if (trans.type.equals("scale")) {
                scale = trans;
                break;
            }
	}
	if (scale == null) {
	    scale = new ColladaTransform("scale");
	    scale.vector = new float[4];
	    scale.vector[0] = 1;
	    scale.vector[1] = 1;
	    scale.vector[2] = 1;
	    transforms.add(scale);
	}
	callback3f(objID, scale.vector[0], scale.vector[1], scale.vector[2]);
	}

	/**
	 * Takes the snapshot only once, so resets always return to the state before the first set
	 * call.
	 */
	private void copyTransforms() {
	if (transforms != null && origTransforms == null) {
            origTransforms = new ArrayList<ColladaTransform>();
            for (int i = 0; i < transforms.size(); i++) {
		ColladaTransform transform = transforms.get(i);
		origTransforms.add(transform.clone());
            }
	}
}

	/**
	 * Restores fresh clones, so the snapshot itself stays unchanged and the reset can be repeated.
	 */
	private void copyTransformsBack() {
	if (origTransforms == null) return;
	transforms = new ArrayList<ColladaTransform>();
	for (int i = 0; i < origTransforms.size(); i++) {
            ColladaTransform transform = origTransforms.get(i);
            transforms.add(transform.clone());
	}
	}

	/**
	 * args: [1] objID, [2..4] x, y, z, [5] duration, [6] easing name, [7] callback. The string
	 * "undefined" marks a value as not given.
	 */
	public static void setColladaTranslate(String[] args) {
	LeptonObject object = checkArgs("setColladaTranslate", args[1]);
	if (object == null) return;
	object.setColladaTranslate(args, false);
	}
	
	/**
	 * Same arguments, but the values are added to the current translation.
	 */
	public static void incrColladaTranslate(String[] args) {
	LeptonObject object = checkArgs("setColladaTranslate", args[1]);
	if (object == null) return;
	object.setColladaTranslate(args, true);
	}

	/**
	 * A value that is neither a number nor "undefined" makes Float.parseFloat throw
	 * NumberFormatException.
	 */
	private void setColladaTranslate(String[] args, boolean incr) {
	if (origTransforms == null) copyTransforms();
	ColladaTransform trans = null;
	if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
            trans = new ColladaTransform("translate");
            trans.vector = new float[4];
            trans.vector[0] = 0; trans.vector[1] = 0; trans.vector[2] = 0;
            transforms.add(0, trans);
	}
	trans = transforms.get(0);
    
	float x = 0;
	float y = 0;
	float z = 0;
	float duration = 0;
	if (!args[2].equals("undefined")) x = Float.parseFloat(args[2]);
	if (!args[3].equals("undefined")) y = Float.parseFloat(args[3]);
	if (!args[4].equals("undefined")) z = Float.parseFloat(args[4]);
	if (!args[5].equals("undefined")) duration = Float.parseFloat(args[5]);
	
	// A positive duration hands off to the entry's own animation. Otherwise the values apply at
	// once, and any running or postponed animation of this entry is cancelled.
	if (duration > 0) trans.startAnimation(args, x, y, z, duration, args[6], args[7], incr);
	else {
		// Axes that were not given keep their value. For example, incrementing (1, 2, 3) by x = 5
		// gives (6, 2, 3).
		if (!args[2].equals("undefined")) trans.vector[0] = incr? trans.vector[0] + x : x;
	    if (!args[3].equals("undefined")) trans.vector[1] = incr? trans.vector[1] + y : y;
	    if (!args[4].equals("undefined")) trans.vector[2] = incr? trans.vector[2] + z : z;	
        trans.startAnimationTime = 0;
        if (trans.postponedAnimations != null) {
        	Log.w(TAG, "clear postponed");
        	trans.postponedAnimations.clear();
        }
	}
	dirty = true;
	}	
	
public static void setColladaScale(String[] args) {
	LeptonObject object = checkArgs("setColladaScale", args[1]);
	if (object == null) return;
	object.setColladaScale(args, false);
}

/**
 * Multiplies the current scale instead of replacing it.
 */
public static void multColladaScale(String[] args) {
	LeptonObject object = checkArgs("setColladaScale", args[1]);
	if (object == null) return;
	object.setColladaScale(args, true);
}

	private void setColladaScale(String[] args, boolean multiply) {
	if (origTransforms == null) copyTransforms();
	ColladaTransform scale = null;
	for (int i = 0; i < transforms.size(); i++) {
            ColladaTransform trans = transforms.get(i);
            if (trans.type.equals("scale")) {
                scale = trans;
                break;
            }
	}
	if (scale == null) {
            scale = new ColladaTransform("scale");
            scale.vector = new float[4];
            scale.vector[0] = 1; scale.vector[1] = 1; scale.vector[2] = 1;
            transforms.add(scale);
	}

	float x = 0;
	float y = 0;
	float z = 0;
	float duration = 0;
	
	if (!args[2].equals("undefined")) x = Float.parseFloat(args[2]);
	if (!args[3].equals("undefined")) y = Float.parseFloat(args[3]);
	if (!args[4].equals("undefined")) z = Float.parseFloat(args[4]);
	if (!args[5].equals("undefined")) duration = Float.parseFloat(args[5]);
	
	if (duration > 0) scale.startAnimation(args, x, y, z, duration, args[6], args[7], multiply);
	else {
	    Log.d(TAG, "setColladaScale " + objID + " " + scale.vector[0] + " " + scale.vector[1] + " " + scale.vector[2]);
	    // With multiply, a current 2 and x = 1.5 give 3. Axes that were not given keep their
	    // value.
	    if (!args[2].equals("undefined")) scale.vector[0] = multiply ? x * scale.vector[0] : x;
	    if (!args[3].equals("undefined")) scale.vector[1] = multiply ? y * scale.vector[1] : y;
	    if (!args[4].equals("undefined")) scale.vector[2] = multiply ? z * scale.vector[2] : z;
	    scale.startAnimationTime = 0;
	    if (scale.postponedAnimations != null) scale.postponedAnimations.clear();
	}
	dirty = true;
	}
	
	public static void setColladaRotate(String[] args) {
	LeptonObject object = checkArgs("setColladaRotate", args[1]);
	if (object == null) return;
	object.setColladaRotate(args, false);
	}

	public static void incrColladaRotate(String[] args) {
	LeptonObject object = checkArgs("setColladaRotate", args[1]);
	if (object == null) return;
	object.setColladaRotate(args, true);
	}

	/**
	 * Same argument layout as setColladaTranslate, with the angles in [2..4]. An unknown easing
	 * name is reported but the call still proceeds with linear timing.
	 */
	private void setColladaRotate(String[] args, boolean incr) {
	Log.w(TAG, "setColladaRotate this.startColladaAnimation=" + startColladaAnimationTime);
	easing = Bezier.bezierCurves.get(args[6]);
	if (easing== null && !args[6].equals("undefined")) UI.printError("Invalid easing function name: " + args[6]);   
	callback = args[7];
	float duration, theta, phi, psi;
	
	duration = args[5].equals("undefined")? 0 : Float.parseFloat(args[5]);
	theta = args[2].equals("undefined")? 0 : Float.parseFloat(args[2]);
	phi   = args[3].equals("undefined")? 0 : Float.parseFloat(args[3]);
	psi   = args[4].equals("undefined")? 0 : Float.parseFloat(args[4]);
    
	// A new animated rotation arriving while one is running is queued. An immediate one, with
	// duration 0, applies at once and stops the running animation.
	if (startColladaAnimationTime > 0 && duration > 0) {
		if (postponedAnimations == null) postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
		postponedAnimations.add(new ColladaTransform.Postponed(args, theta, phi, psi, duration, args[6], args[7], incr));
    	Log.w(TAG, "Animation postponed");
	} else setColladaRotate (args, theta, phi, psi, duration, incr);
	}
	
	/**
	 * Puts a translate at index 0 and lets getColladaAngles create the missing rotate entries and
	 * read the current angles, which the animation start needs.
	 */
	private void setColladaRotate(String[] args, float theta, float phi, float psi, float duration, boolean incr) {
        if (origTransforms==null) copyTransforms();
	ColladaTransform trans = null;
	if (transforms.size() == 0 || !transforms.get(0).type.equals("translate")) {
		trans = new ColladaTransform("translate");
	    trans.vector = new float[4];
	    trans.vector[0] = 0; trans.vector[1] = 0; trans.vector[2] = 0;
	    transforms.add(0, trans);
	}
    
	getColladaAngles();
	
	if (duration > 0) startColladaRotateAnimation(args, theta, phi, psi, duration, incr);
	else {
	    // Index 0 is skipped because it is the translate. Entries are matched by which axis
	    // component equals exactly 1, mapping X→phi, Y→theta and Z→psi, and every matching entry
	    // is updated.
	    for (int i = 1; i < transforms.size(); i++) {
	    	trans = transforms.get(i);
	        if (trans.vector == null) continue;	// a matrix ("transform") entry
	    	if (!args[3].equals("undefined") && trans.vector[0] == 1)      trans.vector[3] = incr? trans.vector[3] + phi : phi;      
	        else if (!args[2].equals("undefined") && trans.vector[1] == 1) trans.vector[3] = incr? trans.vector[3] + theta : theta;
	        else if (!args[4].equals("undefined") && trans.vector[2] == 1) trans.vector[3] = incr? trans.vector[3] + psi : psi;
	    }
		// animateColladaAngles passes duration -1 with "" arguments, so its frame steps do not
		// stop the animation that is driving them.
		if (args[5].equals("undefined") || duration == 0) {
			startColladaAnimationTime = 0;
			Log.w(TAG, "this.startColladaAnimation=" + startColladaAnimationTime);
	    	if (postponedAnimations == null) {
	    		Log.w(TAG, "potponed rotate cleared");
	    		postponedAnimations = new ArrayList<ColladaTransform.Postponed>();
	    	}
	    }	
	}
	dirty = true;
	}
	
	/**
	 * Starts from the angles just read by getColladaAngles. An axis that is not given keeps its
	 * start value; incrementing theta by 90 from 30 ends at 120.
	 */
	private void startColladaRotateAnimation (String[] args, float theta, float phi, float psi, float duration, boolean incr) {
	this.incr = incr;
	startTheta = colladaTheta;
	startPhi   = colladaPhi;
	startPsi   = colladaPsi;
	
	if (!args[2].equals("undefined")) endTheta = incr? theta + startTheta : theta; else endTheta = startTheta;
	if (!args[3].equals("undefined")) endPhi   = incr? phi   + startPhi   : phi;   else endPhi   = startPhi;
	if (!args[4].equals("undefined")) endPsi   = incr? psi   + startPsi   : psi;   else endPsi   = startPsi;
		
	startColladaAnimationTime = Lepton.getTime();
	colladaAnimationDuration = duration;
	Log.w(TAG, "start angles: " + startTheta + " " + startPhi + " " + startPsi);
	Log.w(TAG, "end   angles: " + endTheta + " " + endPhi + " " + endPsi);
	Log.w(TAG, "this.startColladaAnimationTime=" + startColladaAnimationTime);
	dirty = true;
	}
	
	/**
	 * Shared scratch for the multi-axis interpolation result.
	 */
	private static LeptonView.EulerAngles out = new LeptonView.EulerAngles();
	/** Arguments of the frame steps of a rotation: all three angles given, absolute. */
	private static final String[] ANIMATED_ANGLES = { "", "", "", "", "", "" };

	/**
	 * Returns whether the rotation is still running. For example, relTime = (frame time − start) /
	 * duration gives 0.5 for start 1000, duration 500 and frame 1250; easing is applied next.
	 */
	public boolean animateColladaAngles() {
	boolean anim = true;
	
	float relTime = (float) ((float) LeptonRenderer.FRAME_START_TIME - startColladaAnimationTime) / colladaAnimationDuration;
	if (easing != null) relTime = easing.eval(relTime);
	// On completion the end angles are written and the animation stops. The next postponed request
	// is then started from its stored arguments; if none is queued, the callback fires and false
	// is returned.
	if (relTime >= 1) {
            setColladaRotate(ANIMATED_ANGLES, endTheta, endPhi, endPsi, -1, false);
            startColladaAnimationTime = 0;
            ColladaTransform.Postponed post = postponedAnimations.size() > 0 ? postponedAnimations.remove(0) : null;
		if (post != null) {
			Log.w(TAG, "postponed animation started post=" + post);
			setColladaRotate(post.args, post.incr_or_mult);
		} else {
			anim = false;
			if (!callback.equals("undefined")) callback1s (callback, objID);
		}
	} else {
		float theta, phi, psi;
		theta = startTheta;
		phi   = startPhi;
		psi   = startPsi;
		// When only one angle changes it is interpolated linearly, so psi from 0 to 90 at relTime
		// 0.25 gives 22.5. Otherwise the camera's minimum-angle interpolation is used, with theta
		// negated on the way in and out.
		if (startTheta == endTheta && startPhi == endPhi) psi = (1 - relTime) * startPsi + relTime * endPsi;
		else if (startTheta == endTheta && startPsi == endPsi) phi = (1 - relTime) * startPhi + relTime * endPhi;
		else if (startPhi == endPhi && startPsi == endPsi) theta = (1 - relTime) * startTheta + relTime * endTheta;
		else {
            LeptonView.CAMERA.interpolateByMinAngle(out, -startTheta, startPhi, startPsi, -endTheta, endPhi, endPsi, relTime);
            theta = -out.th;
            phi = out.ph;
            psi = out.ps;
        }
		setColladaRotate(ANIMATED_ANGLES, theta, phi, psi, -1, false);        
		}
	return anim;
	}
	
	/**
	 * Stops every animation and restores the snapshot, if one was taken, which is kept for later
	 * resets.
	 */
	public static void resetColladaTransforms(String objID) {
	LeptonObject object = checkArgs("resetColladaTransforms", objID);
	if (object == null) return;
	stopColladaAnimations(objID);
	object.copyTransformsBack();
	object.dirty = true;
	}
	
	/**
	 * Animated values stay wherever they were when stopped. Rotation, translate and scale queues
	 * are all emptied.
	 */
	public static void stopColladaAnimations(String objID) {
	LeptonObject object = checkArgs("stopColladaAnimations", objID);
	if (object == null) return;
	object.startColladaAnimationTime = 0;
	if (object.postponedAnimations != null) object.postponedAnimations.clear();
	
    for (int i = 0; i < object.transforms.size(); i++) {
    	ColladaTransform trans = object.transforms.get(i);
        if (trans.type.equals("translate") || trans.type.equals("scale")) {
            trans.startAnimationTime = 0;
            if (trans.postponedAnimations != null) trans.postponedAnimations.clear();
        }
	}
	}
	
	/**
	 * Stores the elapsed time and zeroes the start times, which makes calculateTransforms skip the
	 * animation steps.
	 */
	public static void pauseColladaAnimations(String objID) {
	LeptonObject object = checkArgs("pauseColladaAnimations", objID);
	if (object == null) return;
    double curTime = Lepton.getTime();

    if (object.startColladaAnimationTime > 0) {
    	object.pausedTime = curTime - object.startColladaAnimationTime;
        object.startColladaAnimationTime = 0;
        object.colladaAnimationPaused = true;
    }
    
    for (int i = 0; i < object.transforms.size(); i++) {
    	ColladaTransform trans = object.transforms.get(i);
        if (trans.type.equals("translate") || trans.type.equals("scale")) 
        	if (trans.startAnimationTime > 0) {
        		trans.pausedTime = curTime - trans.startAnimationTime;
        		trans.startAnimationTime = 0;
        		trans.colladaAnimationPaused = true;
        	}
	}
	}
	
	/**
	 * Moves the start time back by the stored elapsed time: paused after 200 of 500, resumed at
	 * 5000, the animation restarts from 4800. dirty makes the next pass step it.
	 */
	public static void resumeColladaAnimations(String objID) {
	LeptonObject object = checkArgs("resumeColladaAnimations", objID);
	if (object == null) return;
    double curTime = Lepton.getTime();

    if (object.colladaAnimationPaused) {
    	object.startColladaAnimationTime = curTime - object.pausedTime;
        object.colladaAnimationPaused = false;
    }
    
    for (int i = 0; i < object.transforms.size(); i++) {
    	ColladaTransform trans = object.transforms.get(i);
        if (trans.type.equals("translate") || trans.type.equals("scale")) 
        	if (trans.colladaAnimationPaused) {
        		trans.startAnimationTime = curTime - trans.pausedTime;
        		trans.colladaAnimationPaused = false;
        	}
	}
	object.dirty = true; 
	}
	
    public static void setPosition(String objID, float x, float y, float z) {
    	setPosition(objID, x, y, z, -1);
    }
    
	/**
	 * A positive index selects by position in objectsVector. The fields are written without the
	 * scene lock. On a Collada model the transform list is dropped, keeping only its scale, so
	 * later Collada calls are rejected for this object.
	 */
	public static void setPosition(String objID, float x, float y, float z, int index) {
        LeptonObject object;
        if (index > 0) object = Lepton.MODEL.objectsVector.get(index);
        else           object = Lepton.MODEL.objects.get(objID);
		if (object != null) {
			object.x = x;
	        object.y = y;
	        if (Lepton.CONSISTENT_Z) object.z = -z;
	        else               object.z =  z;
			object.dirty = true;
			if (Lepton.MODEL.COLLADA) object.deleteColladaTransforms();
		} else Log.e(TAG, "setPosition: invalid object ID: " + objID);
	}
	
    public static void setOrientation(String objID, float theta, float phi, float psi) {
    	setOrientation(objID, theta, phi, psi, -1);
    }
    
	/**
	 * theta is negated only when Lepton.CONSISTENT_Z is set; phi and psi are stored as given.
	 */
	public static void setOrientation(String objID, float theta, float phi, float psi, int index) {
	    LeptonObject object;
	    if (index > 0) object = Lepton.MODEL.objectsVector.get(index);
	    else           object = Lepton.MODEL.objects.get(objID);
		if (object != null) {
			object.theta = theta;
			
			if (Lepton.CONSISTENT_Z) object.theta = -theta;
			object.phi = phi;
			object.psi = psi;
			object.dirty = true;
			if (Lepton.MODEL.COLLADA) object.deleteColladaTransforms();
		} else Log.e(TAG, "setOrientation: invalid object ID: " + objID);
	}

    public static void setAlpha(String objID, float alpha) {
        setAlpha(objID, alpha, -1);
    }

    /**
     * A positive index selects by position in objectsVector; otherwise the lookup is by ID.
     */
    public static void setAlpha(String objID, float alpha, int index) {
        LeptonObject object;
        if (index > 0) object = Lepton.MODEL.objectsVector.get(index);
        else           object = Lepton.MODEL.objects.get(objID);
        
        if (object != null) object.setAlpha(alpha);
        else Log.e(TAG, "setAlpha: invalid object ID: " + objID);
        }

	/**
	 * Nothing happens when the source already has a copy named newObjID. Only this source's clone
	 * list is checked, not the model's ID map.
	 */
	public static void copyObject(String objID, String newObjID) {
		LeptonObject object = Lepton.MODEL.objects.get(objID);
		Log.e(TAG, "copyObject:  object ID: " + objID + " newObjID: " + newObjID);
		if (object != null) {
			if (object.clones != null) {
				for (int i = 0; i < object.clones.size(); i++) {
					LeptonObject o = object.clones.elementAt(i);
					if (o.objID.equals(newObjID)) {
						Log.w(TAG, "Re-use clone " + newObjID + " of object " + object.objID);
						return;
					}
				}
			}
			
			new LeptonObject(object, object.parent, newObjID);
			
    	} else Log.e(TAG, "copyObject: invalid object ID: " + objID);
    }

	/**
	 * Writes one 8-float vertex at trindex on the y = 0 plane with an upward normal, and advances
	 * trindex by 8.
	 */
	private void addBoxVertex(float x, float z, float texU, float texV) {
		Log.e(TAG, "addBoxVertex " + x + " 0.0 " + z +  "   " + texU + " " + texV);
		VERTEX_BUFFER [trindex++] = x;  VERTEX_BUFFER [trindex++] = 0; VERTEX_BUFFER [trindex++] = z; 	// x,y,z
		VERTEX_BUFFER [trindex++] = texU; VERTEX_BUFFER [trindex++] = texV;                              	// texU, texV
		VERTEX_BUFFER [trindex++] = 0; VERTEX_BUFFER [trindex++] = 1; VERTEX_BUFFER [trindex++] = 0;	// normal
	}
	
	
	/**
	 * Updates the existing object with this ID, or creates a new one under the scene root.
	 */
	public static void boxObject(String objID, int w, int h, float r, float g, float b, float u0, float v0, float u1, String imageName, String renderMode, int animTexCols) {		
		LeptonObject object = Lepton.MODEL.objects.get(objID);
		
		if (object != null) object.setBoxAttrs(w, h, r, g, b, u0, v0, u1, imageName, renderMode, animTexCols);
		else {
			object = new LeptonObject(objID);
			object.setBoxAttrs(w, h, r, g, b, u0, v0, u1, imageName, renderMode, animTexCols);
			Log.w(TAG, " Box object created " + object);
		}
	}
 
    /**
     * The box material is created once. Later calls change only its colour or texture.
     */
    private LeptonMaterial boxMaterial;
    private int width, depth;
    /**
     * Write cursor into VERTEX_BUFFER, in floats, used by addBoxVertex.
     */
    private int trindex;
    
	/**
	 * Geometry is rebuilt only when the size changes. Because width and depth start at 0, a first
	 * call with w and h both 0 builds none.
	 */
	public void setBoxAttrs(int w, int h, float r, float g, float b, float u0, float v0, float u1, String imageName, String renderMode, int animTexCols) {
		Log.d(TAG, "setBoxAttrs");
		if (boxMaterial == null) boxMaterial = new LeptonMaterial(w, h, r, g, b, u0, v0 , u1, imageName, renderMode, animTexCols);
		else {
		    boxMaterial.r = r;
		    boxMaterial.g = g;
		    boxMaterial.b = b;
		}
		if (w != width || h != depth) {
			
			faces = 2; vertices = 6;
			VERTEX_BUFFER = new float[vertices * 8];
		    width = w;
		    depth = h;
		    // Integer division: w = 5 gives x1 = 2, so the plane spans −2 to 2.
		    float x1 = width/2, z1 = depth/2;
		    trindex = 0;
		    
		    // Two triangles covering the rectangle, sharing the diagonal from (x1, −z1) to (−x1,
		    // z1).
		    addBoxVertex(-x1, -z1, boxMaterial.boxmatU0, boxMaterial.boxmatV0);
			addBoxVertex( x1, -z1, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
			addBoxVertex(-x1,  z1, boxMaterial.boxmatU0, boxMaterial.boxmatV1);
		    
		    addBoxVertex( x1, -z1, boxMaterial.boxmatU1, boxMaterial.boxmatV0);
			addBoxVertex( x1,  z1, boxMaterial.boxmatU1, boxMaterial.boxmatV1);
			addBoxVertex(-x1,  z1, boxMaterial.boxmatU0, boxMaterial.boxmatV1);
		    
		    minXYZ = new float[] {-x1, 0, -z1}; maxXYZ = new float[] {x1, 0, z1};
		    
		    // The 8 corners of the flat box; transformBoundingBox and getMinMaxXYZ iterate all 8.
		    bb = new float[8][];
		    bb[0] = new float[] { minXYZ[0], minXYZ[1], maxXYZ[2] };
		    bb[1] = new float[] { minXYZ[0], minXYZ[1], minXYZ[2] };
		    bb[2] = new float[] { minXYZ[0], maxXYZ[1], maxXYZ[2] };
		    bb[3] = new float[] { minXYZ[0], maxXYZ[1], minXYZ[2] };
		    bb[4] = new float[] { maxXYZ[0], minXYZ[1], maxXYZ[2] };
		    bb[5] = new float[] { maxXYZ[0], minXYZ[1], minXYZ[2] };
		    bb[6] = new float[] { maxXYZ[0], maxXYZ[1], maxXYZ[2] };
		    bb[7] = new float[] { maxXYZ[0], maxXYZ[1], minXYZ[2] };
		    
		    ombbox = new BoundingBox[1];
		    ombbox[0] = new BoundingBox();
		    ombbox[0].minX = -x1; ombbox[0].maxX = x1; ombbox[0].minZ = -z1; ombbox[0].maxZ = z1;
		    
		    // One material run of 2 triangles. boxMeshNotLoaded makes the next render upload the 6
		    // vertices.
		    matLen = 1; matCount = new int[1]; matCount[0] = 2; mat = new int[1]; mat[0] = boxMaterial.index;
		    hasMesh = true;
            boxMeshNotLoaded = true;
		    } 
	}
	
/* Arguments:
 *  1 objID
 *  2 material ID
 *  3 width
 *  4 depth
 *  5 image name or #rrggbb color
 *  6 u0, 7 v0, 8 u1, 9 v1
 * 10 isFloor
 */

public static void boxObjectTex(String[] args) {
		// args[1] is the object ID. The other fields are listed in the block above.
		String objID = args[1];
        
		LeptonObject object = Lepton.MODEL.objects.get(objID);
		if (object != null) {
            object.setBoxTexAttrs(args);
            // Dropping the clone list means copies made earlier are no longer pointed at this
            // box's VBO when it uploads.
            object.clones = null;
        } else {
            object = new LeptonObject(objID);
            object.setBoxTexAttrs(args);
            Log.w(TAG, " Box object created " + object);
        }
	}
    
	public void setBoxTexAttrs(String[] args) {
	boolean sameAttrs = true;
	if (origArgs != null) {
        // Fields 1 to 9 are compared; isFloor in field 10 is not. The array reference is kept as
        // it is for the next comparison.
        for (int i = 1; i < 10; i++) if (!(args[i].equals(origArgs[i]))) {
            Log.w(TAG, args[i] + " .. " + origArgs[i]);
            sameAttrs = false;
			break;
		}
		if (sameAttrs) {
			Log.w(TAG, "The same parameters of boxObjectTex. Ignored");
			return;
		}
	}
	origArgs = args;
	Log.w(TAG, args[0] + " " + args[1] + " " + args[2] + " " + args[3] + " " + args[4] + " " + args[5] + " "
			+ args[6] + " " + args[7] + " " + args[8] + " " + args[9] + " floor=" + args[10]);
	String objectID = args[1];
	String matID = args[2];
	float w = Float.parseFloat(args[3]);
	float h = Float.parseFloat(args[4]);
	String imageName = args[5];
	float u0 = args[6].equals("undefined")? 0 : Float.parseFloat(args[6]);
	float v0 = args[7].equals("undefined")? 0 : Float.parseFloat(args[7]);
	float u1 = args[8].equals("undefined")? 1 : Float.parseFloat(args[8]);
	float v1 = args[9].equals("undefined")? 1 : Float.parseFloat(args[9]);
	isFloor = args[10].equals("true");

	// The material is looked up by name, or created, only on the first call. A "#rrggbb" value
	// sets its colour instead of an image: "#FF8000" gives r 1, g ≈ 0.502, b 0.
	if (boxMaterial == null) {
        boxMaterial = Lepton.MODEL.materialsByName.get(matID);
        if (boxMaterial == null) {
            boxMaterial = new LeptonMaterial(matID);
        }
        if (imageName.indexOf("#") == 0) {
            boxMaterial.r = Integer.parseInt(imageName.substring(1, 3), 16) / 255f;
            boxMaterial.g = Integer.parseInt(imageName.substring(3, 5), 16) / 255f;
            boxMaterial.b = Integer.parseInt(imageName.substring(5, 7), 16) / 255f;
            imageName = null;
        }
		boxMaterial.wrapU = true;
   	 	boxMaterial.wrapV = true;
		Log.w(TAG, "Box objectTex material is created");
	}
	// The texture is rebuilt only when the image name changes.
	if (imageName != null && (boxMaterial.imageName == null || !boxMaterial.imageName.equals(imageName))) {
		boxMaterial.imageName = imageName;
        boxMaterial.createTexture();
	}

	faces = 2; vertices = 6;
	VERTEX_BUFFER = new float[vertices * 8];
    boxTexWidth = w;
    boxTexDepth = h;
    // Float division here, unlike setBoxAttrs, so w = 5 spans −2.5 to 2.5. UVs default to the full
    // 0..1 range.
    float x1 = boxTexWidth/2, z1 = boxTexDepth/2;
    trindex = 0;
    
    addBoxVertex(-x1, -z1, u0, v0);
	addBoxVertex( x1, -z1, u1, v0);
	addBoxVertex(-x1,  z1, u0, v1);
   
    addBoxVertex( x1, -z1, u1, v0);
	addBoxVertex( x1,  z1, u1, v1);
	addBoxVertex(-x1,  z1, u0, v1);
    
    minXYZ = new float[] {-x1, 0, -z1}; maxXYZ = new float[] {x1, 0, z1};
    
    bb = new float[8][];
    bb[0] = new float[] { minXYZ[0], minXYZ[1], maxXYZ[2] };
    bb[1] = new float[] { minXYZ[0], minXYZ[1], minXYZ[2] };
    bb[2] = new float[] { minXYZ[0], maxXYZ[1], maxXYZ[2] };
    bb[3] = new float[] { minXYZ[0], maxXYZ[1], minXYZ[2] };
    bb[4] = new float[] { maxXYZ[0], minXYZ[1], maxXYZ[2] };
    bb[5] = new float[] { maxXYZ[0], minXYZ[1], minXYZ[2] };
    bb[6] = new float[] { maxXYZ[0], maxXYZ[1], maxXYZ[2] };
    bb[7] = new float[] { maxXYZ[0], maxXYZ[1], minXYZ[2] };
    
    ombbox = new BoundingBox[1];
    ombbox[0] = new BoundingBox();
    ombbox[0].minX = -x1; ombbox[0].maxX = x1; ombbox[0].minZ = -z1; ombbox[0].maxZ = z1;
    
    matLen = 1; matCount = new int[1]; matCount[0] = 2; mat = new int[1]; mat[0] = boxMaterial.index;
    Log.w(TAG, "Box objectTex material mat[0]=" + mat[0]);
    hasMesh = true;
    boxMeshNotLoaded = true;
    // A teleport plane is created only for a VR client floor while Lepton.TELEPORT_ANYWHERE is
    // set.
    if (Lepton.VR_CLIENT && isFloor && Lepton.TELEPORT_ANYWHERE) {
        VR_Teleport.createPlane(this);
    }
	}
	
/** Recursively set shader(s) to this object and all its sub objects
 *  @param shader Valid shader created by createPostShader()
 *  @param thisOnly Applies to this object only if true
 */
    public void setShader (ShaderPostProc shader, boolean thisOnly) {
        // With thisOnly false, the same shader is set on the whole subtree.
        this.shader = shader;
        if (this.children != null && !thisOnly) {
            int cnt = this.children.length;
            for (int i = 0; i < cnt; i++)
                this.children[i].setShader(shader, thisOnly);
        }
    }
	

	/**
	 * Scratch for one transformed corner. TEMP_MATRIX is also used by calculateAllTransforms for
	 * the mirror matrix.
	 */
	static float[] minMaxXYZ = new float[4];
	static float[] TEMP_MATRIX = new float[16];

	public static void getMinMaxXYZ() { getMinMaxXYZ(false); }
	/**
	 * Computes the scene's X, Y and Z extent in scene coordinates: the walk starts from identity,
	 * so the view is excluded. The reflection plane comes from FLOOR_MIN_Y.
	 */
	public static void getMinMaxXYZ(boolean opaqueOnly) {
		Lepton.FLOOR_MIN_X = Float.POSITIVE_INFINITY; 
	    Lepton.FLOOR_MAX_X = Float.NEGATIVE_INFINITY;
	    Lepton.FLOOR_MIN_Y = Float.POSITIVE_INFINITY; 
	    Lepton.FLOOR_MAX_Y = Float.NEGATIVE_INFINITY;
	    Lepton.FLOOR_MIN_Z = Float.POSITIVE_INFINITY; 
	    Lepton.FLOOR_MAX_Z = Float.NEGATIVE_INFINITY;
		MatrUtil.loadIdentity(TEMP_MATRIX);
		Lepton.SCENE.getMinMaxXYZ(TEMP_MATRIX, opaqueOnly);
	}

	    
	/**
	 * While FADE_ALL_ALPHA is below 1, every visible mesh counts. Otherwise opaqueOnly counts only
	 * meshes whose effective alpha is exactly 1. A mesh's bb must be non-null here.
	 */
	public void getMinMaxXYZ(float[] m, boolean opaqueOnly) {
		if (LeptonRenderer.FADE_ALL_ALPHA < 1) opaqueOnly = false;
		MatrUtil.multiply (reflectionObjectTransform, m, localTransform);
	
		if (hasMesh && !isEHL && (opaqueOnly? effectiveAlpha == 1 : effectiveAlpha > 0)) {
			for (int i = 0; i < 8; i++) {
				MatrUtil.multiplyByVec (minMaxXYZ, reflectionObjectTransform, bb[i]);
				if (minMaxXYZ[0] < Lepton.FLOOR_MIN_X) Lepton.FLOOR_MIN_X = minMaxXYZ[0];
				if (minMaxXYZ[0] > Lepton.FLOOR_MAX_X) Lepton.FLOOR_MAX_X = minMaxXYZ[0];
		
				if (minMaxXYZ[1] < Lepton.FLOOR_MIN_Y) Lepton.FLOOR_MIN_Y = minMaxXYZ[1];
				if (minMaxXYZ[1] > Lepton.FLOOR_MAX_Y) Lepton.FLOOR_MAX_Y = minMaxXYZ[1];
		
				if (minMaxXYZ[2] < Lepton.FLOOR_MIN_Z) Lepton.FLOOR_MIN_Z = minMaxXYZ[2];
				if (minMaxXYZ[2] > Lepton.FLOOR_MAX_Z) Lepton.FLOOR_MAX_Z = minMaxXYZ[2];
			}
		}
		
		if (this.children != null) {
			int cnt = this.children.length;
            for (int i = 0; i < cnt; i++)
                this.children[i].getMinMaxXYZ (reflectionObjectTransform, opaqueOnly);
		}
	}
	
	/**
	 * Computes the global Y extent from identity, so the result is in scene coordinates.
	 */
	public static void getMinMaxY() {
        LeptonRenderer.GLOBAL_MIN_Y = Float.POSITIVE_INFINITY;
        LeptonRenderer.GLOBAL_MAX_Y = Float.NEGATIVE_INFINITY;
        MatrUtil.loadIdentity(LeptonRenderer.TEMP_MATRIX);
        Lepton.SCENE.getMinMaxY (LeptonRenderer.TEMP_MATRIX);
    }

    /**
     * True when any of this object's materials can appear in the reflection.
     */
    private boolean visibleInReflection;
    /**
     * Per-material reflection visibility. It is null until first computed, and render uses that
     * null as the trigger to compute it.
     */
    private boolean[] materialVisibleInReflection;

    /**
     * Widens the global Y extent from the 8 bounding-box corners. When dirtyVisibility is set, it
     * also recomputes each material's reflection visibility from its own bounding box. FLOOR_MIN_Y
     * and FLOOR_MAX_Y must already be set.
     */
    public void getMinMaxY(float[] m) {
        MatrUtil.multiply (reflectionObjectTransform, m, localTransform);
        if (hasMesh && !isEHL && effectiveAlpha > 0 && bb != null) {
	            float y;
        	
	            for (int i = 0; i < 8; i++) {
	                y = MatrUtil.multiplyByVecY (reflectionObjectTransform, bb[i]);
                    if (y < LeptonRenderer.GLOBAL_MIN_Y) LeptonRenderer.GLOBAL_MIN_Y = y;
                    if (y > LeptonRenderer.GLOBAL_MAX_Y) LeptonRenderer.GLOBAL_MAX_Y = y;
	            }
        	if (dirtyVisibility) {
        		dirtyVisibility = false;
        	if (hasMesh && !isEHL) {
                visibleInReflection = false;
                materialVisibleInReflection = new boolean [matLen];
        		for (int i = 0; i < matLen; i++) {
	        			materialVisibleInReflection[i] = false;
	        			if (isVisibleInReflection(reflectionObjectTransform, ombbox[i])) {
                    		materialVisibleInReflection[i] = true;
                    		visibleInReflection = true;
                    	}
                }
        	}
        	}
        }    
        if (children != null) {
        	int cnt = children.length;
            for (int i = 0; i < cnt; i++)
                children[i].getMinMaxY (reflectionObjectTransform);
        }
    }
    
    /**
     * A box counts as visible when any corner's normalized height (y − floor min) / (floor max −
     * floor min) is below REFLECTION_PAR[2]. With a floor from 0 to 10 and a parameter of 0.3, a
     * corner at y = 2 gives 0.2, so the box is visible.
     */
    public boolean isVisibleInReflection(float[] m, BoundingBox bb) {
        if (hasMesh && !isEHL) {
            for (int i = 0; i < 8; i++) {
                float y = MatrUtil.multiplyByVecY (m, bb.getCorner(i));
                if ((y - Lepton.FLOOR_MIN_Y) / (Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y) < LeptonRenderer.REFLECTION_PAR[2]) return true;
            }
        }
        return false;
    }

	    
	    /**
	     * Turns the parsed child vectors into arrays through the whole subtree. An empty vector
	     * leaves children as it was, which is null after parsing.
	     */
	    public void createChildrenArrays() {
	        if (this.childrenVector != null && this.childrenVector.size() > 0) {
	            this.children = new LeptonObject[this.childrenVector.size()];
	            this.childrenVector.toArray(this.children);
	        }
	        if (this.children != null) {
	            for (int i = 0; i < this.children.length; i++) this.children[i].createChildrenArrays();
	        }
	    }
	    
	}
