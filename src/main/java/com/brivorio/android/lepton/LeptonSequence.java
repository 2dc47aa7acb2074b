/*
 * Holds one animation sequence: waypoints ordered by a parameter p, each giving values for the
 * fields named in its mask bits. A sequence is built either from XML through the static
 * addSequence, addWaypoint and addFilter calls, which must arrive in that order because they share
 * parsedSequence and parsedWaypoint, or from a JSON object. setCurrentP finds the waypoints around
 * p and setCurrentWP copies the first one and blends toward the second. applyState then writes the
 * result onto the LeptonObject named by objectID. A sequence with several tracks forwards the same
 * p or waypoint index to the sequences registered as seqID + "_Track_" + j.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class LeptonSequence {
	
	private static String TAG = "Lepton";
	
	// Waypoint mask
	// specifies which parameters are animated in a waypoint
	public static final int WP_POSITION		= 0x0001,
							WP_PIVOT 		= 0x0002,
							WP_ORIENTATION 	= 0x0004,
							WP_ALPHA 		= 0x0008,	
							WP_FILTER_MAT	= 0x0010,	//the filter material
							WP_SWAP_MAT		= 0x0020,
							WP_UVOFFSET		= 0x0040,
							WP_COLLADA		= 0x0080;
	
	/*physical parameters*/
	//Position
	public float x, y, z;
	//Rotation
	public float  theta, phi, psi;
	//Pivot
	public float pivX, pivY, pivZ;
	//Alpha
	public float alpha;

	/*non physical parameters*/
	//uv offset
	public float du, dv;
	//material name
	public String mat;
	//material swap
	public String swap;

	//which of the parameters the current waypoint animates
	public int mask;
	
	/**
	 * Count of filled waypoint slots; in XML parsing it follows length and can stay below
	 * maxLength, while the JSON constructor sets it to the array size.
	 */
	public int numWPs;
	/**
	 * setCurrentP scans this array forward by p, so entries are treated as ordered by ascending p.
	 */
	public Waypoint[] wp;
	
	//Number of tracks
	public int numTracks;
	//Array of track sequences
	public LeptonSequence[] track;
	
	/**
	 * seqID has spaces turned into underscores; it is the key in MODEL.sequences and the name of
	 * the global variable set in applyState.
	 */
	public String seqID, objectID;
	
	private String idp;
	//used for collada animation
	public String targetName,
				  valueID;
	//for debug (see applyState)
	boolean NO_OBJECT_ERROR;
	
	/**
	 * maxLength is the capacity of wp taken from the "length" attribute; length is the fill
	 * counter advanced by addWaypoint.
	 */
	public int maxLength, length;
	
	public float duration;
	
	private int hiWpIdx; // first waypoint at or above the last requested p
	private float hiWpIdxP; // if p hasn't decreased since last setCurrentP call
							// hiWpIdx is used as initial searching point
	
	public float currentP;
	// currentID is valid only when currentP coincide with one waypoint's p
	public String currentID;
	
	/**
	 * One result holder reused by every instance for interpolateByMinAngle; it is read back
	 * straight after each call.
	 */
	private static LeptonView.EulerAngles out = new LeptonView.EulerAngles ();
	
	//used for animations optimization
	public float[] value;
	/**
	 * targetIndex is the first component of target.vector written from value, and targetCount the
	 * number of components; both are fixed when the target is first resolved in applyState.
	 */
	public int targetIndex;
	public int targetCount;
	public ColladaTransform target;
	/**
	 * Looked up from objectID on the first applyState call and cached from then on.
	 */
	private LeptonObject object;
	
	/*filter material*/
	public FilterMaterial currentFilterMaterial;
	//cached parameters for fast allocation
	public static LeptonSequence parsedSequence;
	/**
	 * Last waypoint created by addWaypoint; addFilter attaches its filter material to this one.
	 */
	private static Waypoint parsedWaypoint;
	//used for collada optimization
	public FloatArray floatArray;
	
	/**
	 * XML constructor: allocates maxLength empty waypoint slots that addWaypoint fills later, and
	 * leaves each track slot null so it can be looked up by name on use.
	 */
	public LeptonSequence(Attributes attr) {
		seqID = LeptonModel.getStringValue(attr, "id", null).replace(" ", "_");
		objectID = LeptonModel.getStringValue(attr, "object", null);
		length = 0;
		maxLength = LeptonModel.getIntValue(attr, "length", 0);
		
		// Slot 0 of track is never read, because the loops in setCurrentID and setCurrentP start
		// at 1; the sequence itself plays track 0.
		numTracks = LeptonModel.getIntValue(attr, "num-tracks", 1);
		if (numTracks > 1) {
			track = new LeptonSequence[numTracks];
			for (int i = 0; i < numTracks; i++) { track[i] = null; }
		} else {
			track = null;
		}
		
		if (maxLength > 0) {
			wp = new Waypoint[maxLength];
		} else {
			wp = null;
		}
		
		mask = 0;
		
		// value holds up to four floats, matching the indices X=0, Y=1, Z=2 and ANGLE=3 chosen in
		// applyState. floatArray keeps two floats per waypoint, p then value, for createWaypoints.
		if (Lepton.MODEL.COLLADA){
			duration = LeptonModel.getFloatValue(attr, "duration", 1f);
			value = new float[4];
			if (Lepton.MODEL.OPTIMIZE_WAYPOINTS_EXPORT){
				floatArray = new FloatArray("", maxLength*2);
				mask = LeptonModel.getIntValue(attr, "mask", WP_COLLADA);
				targetName = LeptonModel.getStringValue(attr, "target", null);
				valueID = LeptonModel.getStringValue(attr, "valueID", null);
			}
			else {targetName = ""; valueID="";}
		}
		
		//set to impossible value
		currentP = -10000000;
		currentID = null;
		
		// physical parameters initialization
		//Position
		x = 0;
		y = 0;
		z = 0;
		//Rotation
		theta = 0;
		phi = 0;
		psi = 0;
		//Pivot
		pivX = 0;
		pivY = 0;
		pivZ = 0;
		//Alpha
		alpha = 1;

		// non physical parameters initialization
		du = 0;
		dv = 0;
		mat = null;
		swap = null;

		hiWpIdx = 0;
		hiWpIdxP = 0;
	}
	
	/**
	 * JSON constructor: creates every waypoint at once and always uses a single track; a parse
	 * error is logged, printed and rethrown to the caller.
	 */
	public LeptonSequence(JSONObject sequence) throws Exception {
		try {
			seqID = ((String) sequence.get("id")).replace(" ", "_");
			objectID = (String) sequence.get("object");
			if (objectID != null) objectID = objectID.replace(" ", "_");
			
			JSONArray wps = sequence.getJSONArray("waypoint");
			if (wps != null) {
				maxLength = wps.length();
				
				numWPs = maxLength;
				wp = new Waypoint[maxLength];
				for (int i = 0; i < maxLength; i++) {
					JSONObject jswp = wps.getJSONObject(i);
					wp[i] = new Waypoint (jswp);
				}
				
			} else {
				numWPs = 0;
				maxLength = 0;
			}
			
			numTracks = 1;
			
			//set to impossible value
			currentP = -10000000;
			currentID = null;
			
			mask = 0;
			// physical parameters initialization
			//Position
			x = 0;
			y = 0;
			z = 0;
			//Rotation
			theta = 0;
			phi = 0;
			psi = 0;
			//Pivot
			pivX = 0;
			pivY = 0;
			pivZ = 0;
			//Alpha
			alpha = 1;
	
			// non physical parameters initialization
			du = 0;
			dv = 0;
			mat = null;
			swap = null;
	
			hiWpIdx = 0;
			hiWpIdxP = 0;
		} catch (Exception e) {
			Log.e(TAG, "Exception on parsing JSON sequence");
			e.printStackTrace(System.out); 
			throw e;
		}
	}
	
	//builds the waypoints from the packed (p, value) pairs of floatArray
	public void createWaypoints (){
		float[] data = floatArray.floats; 
		// Pair i sits at data[2*i] and data[2*i+1], so waypoint 1 reads data[2] as p and data[3]
		// as its value; floatArray must already hold maxLength pairs.
		for (int i = 0; i<maxLength; i++)
			wp[i] = new Waypoint(this, data[2*i], data[2*i+1]);
	}
	
	/**
	 * Starts a sequence element: the new sequence replaces any earlier one with the same ID in the
	 * map and becomes the target of the following addWaypoint calls.
	 */
	public static void addSequence (Attributes attr) {
		parsedSequence = new LeptonSequence(attr);
		Lepton.MODEL.sequences.put(parsedSequence.seqID, parsedSequence);
	}
	
	/**
	 * A redefined ID is reported on the UI console but still replaces the old sequence; any
	 * exception is printed and swallowed, so bad input leaves the map unchanged.
	 */
	public static void addSequenceFromUI (String sequenceS) {
		try {
			JSONObject sequence = new JSONObject(sequenceS);
			LeptonSequence seq = new LeptonSequence(sequence);
			if (Lepton.MODEL.sequences.get(seq.seqID) != null) {
				UI.execute("console.error(\"addSequence: sequence " + seq.seqID + " redefined\")");
			}
			Lepton.MODEL.sequences.put(seq.seqID, seq);
			Log.d(TAG, "Sequence added " + seq.seqID);
		} catch (Exception e) {
			e.printStackTrace(System.out); 
		}
	}
	
	/**
	 * Appends at index length; once a sequence has more waypoints than its "length" attribute, the
	 * store throws ArrayIndexOutOfBoundsException.
	 */
	public static void addWaypoint (Attributes attr) {
		parsedWaypoint = new Waypoint(attr);
		parsedSequence.wp[parsedSequence.length++] = parsedWaypoint;
		parsedSequence.numWPs = parsedSequence.length;
		// A non-zero UV offset sets noFakeAlphas on the animated object, but only if that object
		// has already been registered when this waypoint is parsed.
		if (parsedWaypoint.du != 0 || parsedWaypoint.dv != 0) {
			if (parsedSequence.objectID != null) {
				LeptonObject obj = Lepton.MODEL.objects.get(parsedSequence.objectID);
				if (obj != null) {
					obj.noFakeAlphas = true;
				}
			}
		}
	}
	
	public static void addFilter (Attributes attr) {
		parsedWaypoint.filterMaterial = new FilterMaterial(attr);
	}
	
	/**
	 * An unknown name is only printed, and the result of setCurrentID is ignored.
	 */
	public static void setSequenceID (String sequenceName, String id) {
		LeptonSequence sequence = Lepton.MODEL.sequences.get(sequenceName);
		if (sequence == null) {
			System.err.println("Invalid sequence name in setSequenceID: " + sequenceName);
			return;
		}
		sequence.setCurrentID(id);
	}

	/**
	 * Snaps to the first waypoint whose wpID matches, with both indices equal, so no blending
	 * happens; returns false when there are no waypoints or no match.
	 */
	public boolean setCurrentID (String wpID) {
		if (numWPs == 0) return false;
		int i;
		for (i = 0; i < numWPs; i++) {
			if ((wp[i].wpID != null) && wp[i].wpID.equals(wpID)) {
				setCurrentWP (i, i, wp[i].p);
				if (numTracks > 1) {
					for (int j = 1; j < numTracks; j++) {
						if (track[j] == null) {
							String idtrack = seqID + "_Track_" + (j);
							// A track is looked up by name and cached once found; while it is
							// missing the lookup runs again on every call.
							track[j] = Lepton.MODEL.sequences.get(idtrack);
						}
						// Tracks receive this sequence's index i and p, so each track must have a
						// waypoint at that index.
						if (track[j] != null) track[j].setCurrentWP(i, i, wp[i].p);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts comma-separated names, for example "a,b,c". If b is missing, a is updated and the
	 * method returns before c; a bad P is reported for each name and the loop goes on.
	 */
	public static void setSequenceP (String sequenceName, String P) {
		String[] sequences = sequenceName.split(",");
		for (int i = 0; i < sequences.length; i++) {
			sequenceName = sequences[i];
			LeptonSequence sequence = Lepton.MODEL.sequences.get(sequenceName);
			if (sequence == null) {
				System.err.println("Invalid sequence name in setSequenceP: " + sequenceName);
				return;
			}

			try {
				float p = Float.parseFloat(P);
				sequence.setCurrentP(p);
			} catch (Exception e) {
				System.err.println("Invalid parameter P=" + P + " in setSequenceP(" + sequenceName + ")");
			}
		}
	}
	
	// if a <= x < b returns index i that holds wp[i].p <= x
	private int binarySearch (int a, int b, Waypoint[] wp, float x) {
		int i;
		do {
			i = (a+b) / 2;
			if (i == a) {
				return i;
			}
			if (x == wp[i].p) {
				return i;
			}
			if (x > wp[i].p) {
				a = i;
			} else {
				b = i;
			}
		} while (b > a);
		return i;
	}

	// Accepts both, real and integer values of the parameter p
	// Clamps the waypoint index within the limits of the waypoint set
	public boolean setCurrentP (float p) {
		if (numWPs == 0) return false;
		
		int loWpIdx, hiWpIdx;

		// Resuming from the cached index is valid when p has not decreased, since every waypoint
		// before it had p below the previous value; a smaller p restarts the scan at 0.
		if (p >= this.hiWpIdxP) {
			loWpIdx = this.hiWpIdx;
		} else {
			loWpIdx = 0;
		}

		// first waypoint idx that holds p <= wp[i].p
		hiWpIdx = loWpIdx;
		while ((hiWpIdx < numWPs) && (p > wp[hiWpIdx].p)) {
			hiWpIdx++;
		}

		this.hiWpIdx = hiWpIdx;
		this.hiWpIdxP = p;
		
		// we're interpolating for just one waypoint
		boolean singleWPInterpolation = hiWpIdx == 0 || hiWpIdx >= numWPs || wp[hiWpIdx].p == p;
		
		// The clamp comes after the single flag is set, so a p past the last waypoint holds the
		// last waypoint's values; the cached index above keeps the unclamped value.
		if (hiWpIdx >= numWPs) {
			hiWpIdx = numWPs - 1;
		}
		
		setCurrentWP (singleWPInterpolation ? hiWpIdx : hiWpIdx - 1, hiWpIdx, p);
		
		if (numTracks > 1) {
			for (int j = 1; j < numTracks; j++) {
				if (track[j] == null) {
					String idtrack = seqID + "_Track_" + (j);
					track[j] = Lepton.MODEL.sequences.get(idtrack);
					if (track[j] != null) {
						Log.d(TAG, "Sequence track " + idtrack + " found");
					}
				}
				// Each track runs its own search over its own waypoints with the same p.
				if (track[j] != null) track[j].setCurrentP(p);
			}
		}
		return true;
	}

	// Takes the state of waypoint idx1 and interpolates it towards idx2 at p
	public boolean setCurrentWP (int idx1, int idx2, float p) {
		int mask, i;
	
		 boolean singleWPInterpolation;
		
		// Equal p on both waypoints also counts as single, which keeps the division for t below
		// from dividing by zero.
		if (idx1 == idx2 || wp[idx1].p == wp[idx2].p) {
			singleWPInterpolation = true;
		} else {
			singleWPInterpolation = false;
		}
		
		if (singleWPInterpolation) {
			currentID = wp[idx1].wpID;
		} else {
			currentID = null;
		}
		
		currentP = p;
		
		// Only idx1's mask decides which fields are copied and blended; fields outside it keep the
		// values they had before.
		mask = wp[idx1].mask;
		this.mask = mask;
		
		//collada
		if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0){
			targetName = wp[idx1].targetName;
			valueID = wp[idx1].valueID;
			
			for (int k = 0; k< wp[idx1].value.length; k++)
				value[k] = wp[idx1].value[k];
		}
		

		if ((mask & WP_POSITION) != 0) {
			x = wp[idx1].x;
			y = wp[idx1].y;
			z = wp[idx1].z;
		}
		if ((mask & WP_ORIENTATION) != 0) {
			theta = wp[idx1].theta;
			phi = wp[idx1].phi;
			psi = wp[idx1].psi;
		}
		if ((mask & WP_PIVOT) != 0) {
			pivX = wp[idx1].pivX;
			pivY = wp[idx1].pivY;
			pivZ = wp[idx1].pivZ;
		}
		if ((mask & WP_UVOFFSET) != 0) {
			du = wp[idx1].du;
			dv = wp[idx1].dv;
		}
		if ((mask & WP_ALPHA) != 0) {
			alpha = wp[idx1].alpha;
		}
		// Material swaps come only from idx1 and take effect at once through setSwap; they are
		// never blended.
		if ((mask & WP_SWAP_MAT) != 0) {
			mat = wp[idx1].mat;
			swap = wp[idx1].swap;

			if (swap != null && mat != null) {
				LeptonMaterial leptonMaterial = Lepton.MODEL.materialsByName
						.get(mat);
				if (leptonMaterial != null ) {
					leptonMaterial.setSwap(swap);
				} else {
					Log.e(TAG, "Material " + mat
							+ " used in sequence not found");
				}
			}
		}
		
		//filter material
		if ((mask & WP_FILTER_MAT) != 0) {
			// The sequence's own filter material is created on first use; in the blending branch
			// it is overwritten by interpolate.
			if (currentFilterMaterial == null)
				currentFilterMaterial = new FilterMaterial (null);
			wp[idx1].filterMaterial.copyTo(currentFilterMaterial, true);
			currentFilterMaterial.apply();
		}

		if (!singleWPInterpolation) {
			// Each blended field starts from idx1's copied value and adds (idx2 - idx1) * t. For
			// example, alpha 0.2 to 1.0 at t=0.5 gives 0.2 + 0.8*0.5 = 0.6.
			float t = (currentP - wp[idx1].p) / (wp[idx2].p - wp[idx1].p);
			
			//collada sequence
			if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0){
				i = 0;
				for (; i < wp[idx1].value.length; i++)
					value[i] += (wp[idx2].value[i] - wp[idx1].value[i]) * t;
			}
			
			if ((mask & WP_POSITION) != 0) {
				x += (wp[idx2].x - wp[idx1].x) * t;
				y += (wp[idx2].y - wp[idx1].y) * t;
				z += (wp[idx2].z - wp[idx1].z) * t;
			}
			if ((mask & WP_UVOFFSET) != 0) {
				du += (wp[idx2].du - wp[idx1].du) * t;
				dv += (wp[idx2].dv - wp[idx1].dv) * t;
			}
			if ((mask & WP_ORIENTATION) != 0) {
				float dTheta = wp[idx2].theta - wp[idx1].theta;
				float dPhi = wp[idx2].phi - wp[idx1].phi;
				float dPsi = wp[idx2].psi - wp[idx1].psi;
				
				// When only one angle changes, that angle is blended linearly, so theta 0 to 90 at
				// t=0.5 gives 45. Otherwise the camera's minimum-angle interpolation is used, with
				// theta negated going in and coming out.
				if (dPhi == 0.0 && dPsi == 0.0) {
					theta += dTheta * t;
				} else if (dTheta == 0.0 && dPsi == 0.0) {
					phi += dPhi * t;
				} else if (dTheta == 0.0 && dPhi == 0.0) {
					psi += dPsi * t;
				} else {
					LeptonView.CAMERA.interpolateByMinAngle (out, 
							-wp[idx1].theta, wp[idx1].phi, wp[idx1].psi,
							-wp[idx2].theta, wp[idx2].phi, wp[idx2].psi,
							t);
					theta = -out.th;
					phi = out.ph;
					psi = out.ps;
				}
			}
			if ((mask & WP_PIVOT) != 0) {
				pivX += (wp[idx2].pivX - wp[idx1].pivX) * t;
				pivY += (wp[idx2].pivY - wp[idx1].pivY) * t;
				pivZ += (wp[idx2].pivZ - wp[idx1].pivZ) * t;
			}
			if ((mask & WP_ALPHA) != 0) {
				alpha += (wp[idx2].alpha - wp[idx1].alpha) * t;
			}
			//filterMaterial
			if ((mask & WP_FILTER_MAT) != 0) {
				if (currentFilterMaterial == null)
					currentFilterMaterial = new FilterMaterial(null);
				currentFilterMaterial.interpolate(t, wp[idx1].filterMaterial, wp[idx2].filterMaterial);
				currentFilterMaterial.apply();
			}
		}	
		// Runs after both single and blended updates, so every call reaches the object.
		applyState ();
		return true;
	}


	// Apply the object state to the object being animated
	private void applyState () {
		// A missing object is logged only once, thanks to NO_OBJECT_ERROR; the early return also
		// skips setting the global variable.
		if (object == null && objectID != null) {
			object = Lepton.MODEL.objects.get(objectID);
		}
		if (object == null) {
			if (!NO_OBJECT_ERROR) {
				Log.e(TAG, "No object reference in sequence " + seqID);
			}
			NO_OBJECT_ERROR = true;
			return;
		}
		
		// set global var
		if (currentID != null) {
			// The global variable named seqID holds the waypoint ID when p sits exactly on a
			// waypoint, and an empty string otherwise.
			UI.setGlobalVar(seqID, currentID, false);
		} else {
			UI.setGlobalVar(seqID, "", false);
		}

		if (idp == null) {
			idp = seqID + "_p";
		}

		int mask = this.mask;
		
		 // The COLLADA target is resolved once, by matching a transform sid to targetName. X, Y, Z
		 // and ANGLE select one component at index 0 to 3, while " " selects the three components
		 // 0 to 2.
		 if (Lepton.MODEL.COLLADA && (mask & WP_COLLADA) != 0 && object.transforms != null) {
			boolean targetChanged = false;
			if (target == null) {
				ArrayList<ColladaTransform> trans = object.transforms;
				for (int i = 0; i < trans.size(); i++) {
					ColladaTransform tr = trans.get(i);
					if (tr.sid.equals(targetName)) {
						target = tr;
						targetCount = 1;
						
						 if (valueID.equals("X")){
							targetIndex =0; 
						}
						 else if (valueID.equals("Y")){
							 targetIndex =1;
						 }
						 else if (valueID.equals("Z")){
							 targetIndex =2;
						 }
						 else if (valueID.equals("ANGLE")){
							 targetIndex =3;
						 }
						 else if (valueID.equals(" ")){
							 targetIndex =0;
							 targetCount = 3;
						 }
						 else {
							 Log.e(TAG, "***** Error: Invalid value ID " + valueID + " in the sequence " + seqID);
						 }
						object.dirty = true;
						break;
					}
				}
			}
			
			// When the object has no "scale" transform, a unit scale transform is created and
			// appended to the object, so later calls find a target already set.
			if (target == null && targetName.equals("scale")) {
				ColladaTransform tr = new ColladaTransform("scale");
				tr.sid = "scale";
				tr.loadVector ("1.0 1.0 1.0");
				
				targetCount = 1;
				if ( valueID.equals("X")){
					targetIndex =0;
				 } 
				else if (valueID.equals("Y")) {
					 targetIndex =1;
				 } 
				else if (valueID.equals("Z")) {
					 targetIndex =2;
				} 
				else if (valueID.equals(" ")){
					 targetIndex =0;
					 targetCount = 3;
				 }
				
				target = tr;

				object.transforms.add(tr);
				Log.w(TAG, "Sequence " + seqID + ". Target scale of object " + object.objID+" not found. Scale transform added");
			}
							
			if (target != null) {
				// With valueID "Y", value[0] is written to vector[1]; the object is marked dirty
				// only if some component actually changed.
				for (int i = 0; i<targetCount; i++){ 
					targetChanged |= target.vector[i + targetIndex] != value[i];
					target.vector[i+ targetIndex] = value[i];
				}
				
				if (targetChanged) {
					object.dirty = true;
				}
			} else {
				Log.e(TAG, "***** Target " + targetName + " of object " + object.objID + " not found");
			}
		}

		if ((mask & WP_POSITION) != 0) {
			object.x = x;
			object.y = y;
			object.z = z;
			object.dirty = true;
		}

		if ((mask & WP_PIVOT) != 0) {
			object.pivX = pivX;
			object.pivY = pivY;
			object.pivZ = pivZ;
			object.dirty = true;
		}

		if ((mask & WP_ORIENTATION) != 0) {
			object.theta = theta;
			object.phi = phi;
			object.psi = psi;
			object.dirty = true;
		}

		if ((mask & WP_ALPHA) != 0) {
			object.alpha = alpha;
			
			// Snap nearly opaque alpha to 1 and nearly transparent alpha to 0
			if (object.alpha > 0.95f) {
				object.alpha = 1f;
			}
			if (object.alpha < 0.05f) {
				object.alpha = 0f;
			}
			
			object.dirty = true;
		}

		if ((mask & WP_UVOFFSET) != 0) {
			object.du = du;
			object.dv = dv;
		}
	}
	
}
