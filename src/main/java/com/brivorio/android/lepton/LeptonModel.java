/*
 * Loading runs in a fixed order. The model becomes Lepton.MODEL, the file bytes are fetched, the
 * object and material builders are reset, and SAX parsing calls startElement and endElement for
 * each tag. After parsing, the builders' stack is freed, child arrays and vertex buffers are set
 * up, meshes are decoded, EHLs are prepared and the shader program is chosen. The static attribute
 * helpers turn missing attributes into defaults, and any exception along the way clears MODEL and
 * SCENE and returns null.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A loaded 3D model and the SAX handler that reads its XML file. The root element's attributes
 * give the model-level values (mm, collada, ...); object, mesh, translate, rotate, scale,
 * transform, material, sequence, waypoint and filter elements feed the scene-graph builders.
 */
public class LeptonModel extends DefaultHandler {

	private static String TAG = "Lepton";

	public Hashtable<String, LeptonObject> objects = new Hashtable<String, LeptonObject>();
	public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();
	public int objectCount = 0;
	public Vector<LeptonMaterial> materials = new Vector<LeptonMaterial>();
	public Hashtable<String, LeptonMaterial> materialsByName = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonMaterial> swaps = new Hashtable<String, LeptonMaterial>();
	public Hashtable<String, LeptonTexture> textures = new Hashtable<String, LeptonTexture>();
	public Hashtable<String, LightMap> lightMaps = new Hashtable<String, LightMap>();
	public Hashtable<String, LeptonSequence> sequences = new Hashtable<String, LeptonSequence>();
	public Vector<EHL> ehlVector = null;

	public boolean COLLADA;
	public boolean is2D = true;
	public boolean hasEHL;
	public boolean OPTIMIZE_WAYPOINTS_EXPORT;
	public int hasDUDV = 0;
	public int hasFilterMaterials = 0;
	public int componentsToLoad = 1, componentsLoaded = 0;
	/** Millimetres per model unit. */
	public float mm = 1;
	public float sphericalNormalsScale = 0;

	public String path;

	public static String getStringValue(Attributes a, String name, String defaultValue) {
		String value = a == null ? null : a.getValue(name);
		return value == null ? defaultValue : value;
	}

	public static float getFloatValue(Attributes a, String name, float defaultValue) {
		String value = getStringValue(a, name, null);
		// Whitespace is trimmed, so " 2.5 " reads 2.5. Text that is not a number throws
		// NumberFormatException, which load's catch turns into a failed load.
		return value == null ? defaultValue : Float.parseFloat(value.trim());
	}

	public static int getIntValue(Attributes a, String name, int defaultValue) {
		String value = getStringValue(a, name, null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static boolean getBooleanValue(Attributes a, String name, boolean defaultValue) {
		String value = getStringValue(a, name, null);
		// Only the exact text true after trimming counts, so TRUE or 1 gives false.
		return value == null ? defaultValue : value.trim().equals("true");
	}

	/**
	 * Loads the model file at path (relative to the content folder) on the GL thread and makes it
	 * Lepton.MODEL; its folder becomes Lepton.BASE_DIR. Errors are reported to the page and leave
	 * no model loaded.
	 */
	public static LeptonModel load(String path) {
		Log.w(TAG, "Load model " + path);
		int slash = path.lastIndexOf('/');
		// For models/car/car.xml the base folder becomes models/car.
		Lepton.BASE_DIR = slash < 0 ? "" : path.substring(0, slash);
		LeptonModel model = new LeptonModel();
		model.path = path;
		// MODEL and SCENE are set before parsing, because startElement fills SCENE with the first
		// object and the catch below resets both.
		Lepton.MODEL = model;
		Lepton.SCENE = null;
		try {
			byte[] xml = ContentManagerQS.loadFileBytes(path, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
			if (xml == null) throw new Exception("model file " + path + " not found");
			LeptonObject.init();
			LeptonMaterial.init();
			// Parsing reads the bytes already in memory, with this model as the handler.
			SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml), model);
			// A file that parses but has no object element fails here, because the steps below
			// need a root.
			if (Lepton.SCENE == null) throw new Exception("model " + path + " has no object");
			LeptonObject.freeStack();
			Lepton.SCENE.createChildrenArrays();
			// The shared vertex buffer counter restarts at 0 for each model before buffers are
			// allocated, and meshes are decoded only after allocation.
			Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
			LeptonObject.allocateVBO();
			MeshDecoder.decodeAllMeshes();
			if (model.ehlVector != null) EHL.initEHLs(model.ehlVector);
			if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE) LeptonMaterial.joinThreads();
			Shaders.loadProperProgram();
			VideoTexture.playPostponedVideoTextures();
		} catch (Exception e) {
			Log.e(TAG, "Model " + path + " not loaded", e);
			UI.printError("Model " + path + " not loaded: " + e);
			Lepton.MODEL = null;
			Lepton.SCENE = null;
			return null;
		}
		return model;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes a) {
		// The default SAX factory is not namespace-aware, so localName can be empty; the tag name
		// is then taken from qName.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if (name.equals("model")) {
			mm = getFloatValue(a, "mm", 1);
			COLLADA = getBooleanValue(a, "collada", false);
			OPTIMIZE_WAYPOINTS_EXPORT = getBooleanValue(a, "optimizeWaypoints", false);
			sphericalNormalsScale = getFloatValue(a, "sphericalNormalsScale", 0);
		} else if (name.equals("object")) {
			LeptonObject object = LeptonObject.startObject(a);
			// Only the first object opened becomes the scene root.
			if (Lepton.SCENE == null) Lepton.SCENE = object;
			// the root has no parent alpha to inherit: without its own it is opaque
			if (object == Lepton.SCENE && object.alpha == -1) object.alpha = 1;
		} else if (name.equals("mesh")) {
			LeptonObject.startMesh(a);
		} else if (name.equals("translate") || name.equals("rotate") || name.equals("scale") || name.equals("transform")) {
			LeptonObject.addTransform(name, a);
		} else if (name.equals("material")) {
			LeptonMaterial.startMaterial(a);
		} else if (name.equals("sequence")) {
			LeptonSequence.addSequence(a);
		} else if (name.equals("waypoint")) {
			LeptonSequence.addWaypoint(a);
		} else if (name.equals("filter")) {
			// This flag is set before the filter is handed on, marking that the model uses
			// filters.
			hasFilterMaterials = 1;
			LeptonSequence.addFilter(a);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		// Only objects and materials need closing work. Other tags finish at their start, and
		// unknown tags are ignored in both methods.
		if (name.equals("object")) LeptonObject.endObject();
		else if (name.equals("material")) LeptonMaterial.endMaterial();
	}
}
