/*
 * Generates and draws a flexible tube mesh that runs from one model object to a target object
 * along a cubic Hermite curve. The constructor reads the tube settings from XML attributes, and
 * initEHL builds the parts that never change: the elliptical cross-section loop and the triangle
 * index list. initEHLs, or a later updateEHL, resolves the target by ID and registers the tube on
 * it. updateEHLs then calls updateEHL on each dirty tube to rebuild its vertices in the source's
 * frame, and render uploads rebuilt vertices to GL buffers and draws them. Array sizes are fixed
 * at construction, so each update only changes their contents.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import org.xml.sax.Attributes;

public class EHL
{
	private static String TAG = "Lepton";
	private static float PI = (float)Math.PI;
	public static boolean dirties;

	public LeptonObject object;
	public LeptonObject target = null;
	public String targetID;
	private float  sourceWeight;
	private float  targetWeight;
	private int    segmentsLong;
	private int    segmentsAround;
	private float  radius;
	private float  flatten;
	private float  texP;
	private float  texD;
	private String ehlMatID;
	
	/**
	 * Checked and cleared by updateEHLs, and cleared only after a rebuild that succeeded.
	 */
	public boolean dirty;
	/**
	 * Byte size of the GL vertex buffer; it stays zero until the first upload allocates storage.
	 */
	private int bufferSize;
	private int     ehlVertexCount   = 0;
	private LeptonMaterial ehlMat           = null;
	private int     ehlTris          = 0;
	/**
	 * Chord length of each segment, rewritten on every updateEHL pass.
	 */
	private float[] segmentLength    = null;
	/**
	 * Cross-section per loop point j in 0..segmentsAround: loopP holds x,y position pairs, loopN
	 * the matching unit normal pairs, and loopU the normalized arc length used as the u texture
	 * coordinate. Point segmentsAround repeats point 0 with u of 1, so the texture seam gets its
	 * own vertices.
	 */
	private float[] loopP            = null;
	private float[] loopN            = null;
	private float[] loopU            = null;
	/**
	 * Twelve floats filled by updateEHL: entries 0-2, 3-5 and 6-8 come from the target's three
	 * negated axes and 9-11 from the target's offset, each passed through MatrUtil.matMulInverseNP
	 * with the source transform.
	 */
	private float[] matrix;
	private float[] coords           = null;
	private float[] normals          = null;
	private float[] texCoords        = null;

	private int[]   ehlVertexBufferObject = null;
	private int[]   ehlIndexBufferObject  = null;
	/**
	 * Two triangles for each quad between neighbouring rings, built once in initEHL.
	 */
	private short[] index            = null;

	/**
	 * Builds the fixed geometry at once, so Lepton.MODEL.materialsByName must already hold the
	 * material named by mat. The target stays unresolved until initEHLs or updateEHL looks up
	 * targetID.
	 */
	public EHL (LeptonObject obj, Attributes attr)
	{
		object = obj;
		object.isEHL = true;
		targetID =          LeptonModel.getStringValue (attr, "target", null );
		target = null;
		ehlVertexCount =    0;
		sourceWeight =      LeptonModel.getFloatValue  (attr, "sourceWeight",   1.0f ); // tangent weight at the source end
		targetWeight =      LeptonModel.getFloatValue  (attr, "targetWeight",   1.0f ); // tangent weight at the target end
		segmentsLong =      LeptonModel.getIntValue    (attr, "segmentsLong",   0    ); // number of segments along the length
		segmentsAround =    LeptonModel.getIntValue    (attr, "segmentsAround", 0    ); // number of segments around the circumference
		radius =            LeptonModel.getFloatValue  (attr, "radius",         1.0f ); // thickness
		flatten =           LeptonModel.getFloatValue  (attr, "flatten",        1.0f ); // scale of the cross-section's second axis
		texP =              LeptonModel.getFloatValue  (attr, "texP",           1.0f ); // texture repeats over the whole length
		texD =              LeptonModel.getFloatValue  (attr, "texD",           1.0f ); // texture repeats per unit of length
		ehlMatID =          LeptonModel.getStringValue (attr, "mat",            null ); // material name
		ehlMat = null;
		ehlTris = 0;
		loopP = null;
		loopN = null;
		loopU = null;
		coords    = null;
		normals   = null;
		texCoords = null;
		obj.alphaCount = null;
		initEHL();
		Lepton.MODEL.hasEHL = true;
	}


	/**
	 * Links each tube to its target after loading: the source object is appended to the target's
	 * ehlObject list and both objects are marked dirty. A missing target is only logged, which
	 * leaves target null so updateEHL retries the lookup. Calling this again appends the source
	 * object a second time.
	 */
	public static void initEHLs (Vector<EHL> ehlVector)
	{
		Log.d (TAG, "***** Model contains "+ehlVector.size()+" EHL objects");
		for (int i=0; i<ehlVector.size(); i++)
		{
			EHL thisEHL = ehlVector.elementAt(i);
			thisEHL.target = Lepton.MODEL.objects.get(thisEHL.targetID);
			if (thisEHL.target==null)
				Log.e (TAG, "EHL target "+thisEHL.targetID+" not found");
			else {
				if (thisEHL.target.ehlObject==null) {
					thisEHL.target.ehlObject = new Vector<LeptonObject>();
				}

				thisEHL.target.ehlObject.add (thisEHL.object);
				Log.d (TAG, "EHL target of "+thisEHL.object.objID+" target: "+thisEHL.targetID+" found");
				thisEHL.target.dirty = true;
				thisEHL.object.dirty = true;
			}
		}
	}


	/**
	 * Rebuilds only tubes whose dirty flag is set. A tube whose updateEHL returns false keeps the
	 * flag and is retried on the next call.
	 */
	public static void updateEHLs()
	{
		if (Lepton.MODEL == null) return;
		if (Lepton.MODEL.ehlVector == null) return;
		for (int i=0; i<Lepton.MODEL.ehlVector.size(); i++) {
			EHL thisEHL = Lepton.MODEL.ehlVector.elementAt(i);
			if (thisEHL.dirty && thisEHL.updateEHL()) {
				thisEHL.object.ehlReady = true;
				thisEHL.dirty = false;
			}
		}
	}


	/**
	 * Sizes every array from segmentsLong and segmentsAround and fills the ones that never change.
	 * With segmentsAround 4 and segmentsLong 2 this gives 4*2*2 = 16 triangles, (2+1)*(4+1) = 15
	 * vertices and 48 indices. Indices are stored as short and drawn as GL_UNSIGNED_SHORT, so the
	 * vertex count must stay within 65536.
	 */
	private void initEHL()
	{
		int i;
		object.matLen = 1;
		object.matCount = new int[1];
		object.mat = new int[1];
		ehlMat = Lepton.MODEL.materialsByName.get(ehlMatID);
		object.mat[0] = ehlMat.index;
		matrix = new float[12];
		object.matCount[0] = segmentsAround * segmentsLong * 2;
		ehlTris = object.matCount[0];
		segmentLength = new float[segmentsLong];
        loopP  = new float[(segmentsAround+1) * 2];
        loopN  = new float[(segmentsAround+1) * 2];
        loopU  = new float[segmentsAround+1];

        // set up the cross-section loop around the circumference
		float circTotal = 0.0f;
		float loopOldX = 1.0f;
		float loopOldY = 0.0f;
		for (i=0; i<=segmentsAround; i++) {
			// The loop is the ellipse x = cos, y = flatten*sin; with flatten 1 it is a unit
			// circle. Chord lengths accumulate from the start point (1,0), so loopU[0] is 0.
			float loopX = (float) Math.cos (2*PI*i/segmentsAround);
			float loopY = flatten * (float) Math.sin (2*PI*i/segmentsAround);
			loopP[i*2] = loopX;
			loopP[i*2+1] = loopY;
			circTotal += Math.sqrt ((loopX-loopOldX)*(loopX-loopOldX) + (loopY-loopOldY)*(loopY-loopOldY));
			loopU[i] = circTotal;

			// An ellipse point (cos a, f sin a) has its outward normal along (f cos a, sin a),
			// which is normalized here.
			float loopNX = flatten * loopX;
			float loopNY = (float) Math.sin (2*PI*i/segmentsAround);
			float norm = 1.0f / (float) Math.sqrt (loopNX*loopNX + loopNY*loopNY);
			loopNX = loopNX * norm;
			loopNY = loopNY * norm;
			loopN[i*2] = loopNX;
			loopN[i*2+1] = loopNY;

			loopOldX = loopX;
			loopOldY = loopY;
		}

        // Scales arc length to 0..1, so loopU[segmentsAround] is exactly 1.
        for (i=0; i<=segmentsAround; i++) {
			loopU[i] /= circTotal;
		}

        ehlVertexCount = (segmentsLong+1) * (segmentsAround+1);
        coords    = new float[ehlVertexCount * 3];
        normals   = new float[ehlVertexCount * 3];
        texCoords = new float[ehlVertexCount * 2];
        index     = new short[ehlTris * 3];

		int indexCount = 0;
		// Ring seg starts at vertex seg*(segmentsAround+1). For seg 0, j 0 and segmentsAround 4,
		// the quad gives triangles (0,5,1) and (1,5,6).
		for (int seg=0; seg<segmentsLong; seg++) {
			for (int j=0; j<segmentsAround; j++) {
				index [indexCount++] = (short) ( seg   *(segmentsAround+1) + j   );
				index [indexCount++] = (short) ((seg+1)*(segmentsAround+1) + j   );
				index [indexCount++] = (short) ( seg   *(segmentsAround+1) + j+1 );
				index [indexCount++] = (short) ( seg   *(segmentsAround+1) + j+1 );
				index [indexCount++] = (short) ((seg+1)*(segmentsAround+1) + j   );
				index [indexCount++] = (short) ((seg+1)*(segmentsAround+1) + j+1 );
			}
		}
	}


	/**
	 * Returns true only when the vertex arrays were rebuilt. If the target is still unresolved, it
	 * is looked up and registered, but false is returned even when the lookup succeeds, so the
	 * caller keeps the tube dirty and rebuilds it on its next call.
	 */
	public boolean updateEHL()
	{
		if (target==null) {
			target = Lepton.MODEL.objects.get (targetID);
			if (target!=null) {
				if (target.ehlObject==null) {
					target.ehlObject = new Vector<LeptonObject>();
				}
				target.ehlObject.add (object);
				Log.e (TAG, "EHL target of "+object.objID+" target: "+targetID+" found");
				target.dirty = true;
				object.dirty = true;
				return false;
			}
			Log.e (TAG, "EHL target "+targetID+" not found");
			return false;
		}
        // express the target's axes and position in the source's frame
        float[] m = object.worldTransform;
		float[] t = target.worldTransform;
		MatrUtil.matMulInverseNP (-t[0],  -t[1],  -t[2],  m, matrix, 0);
		MatrUtil.matMulInverseNP (-t[4],  -t[5],  -t[6],  m, matrix, 3);
        MatrUtil.matMulInverseNP (-t[8],  -t[9],  -t[10], m, matrix, 6);
        MatrUtil.matMulInverseNP ( t[12]-m[12], t[13]-m[13], t[14]-m[14], m, matrix, 9); // calc relative translation

		float rotCos = 0.0f;
		float rotSin = 0.0f;
		float texOffset = 0.0f;

		// 1st pass carries a frame along the curve to find the twist at the target end and the texture offset
		// 2nd pass builds the rings of vertices, spreading the twist over the segments
		for (int pass=1; pass<=2; pass++)
		{
			float px=0f, py=0f, pz=0f;
			float ux=0f, uy=1f, uz=0f;
			float totalSegmentLength = 0.0f;
			int vIndex=0;
			for (int i=0; i<=segmentsLong; i++)
			{
				// get point on the hermite curve between source and target
				float fSegment =      (float) i/segmentsLong;
				float fSegment2 =     fSegment * fSegment;
				float fSegment3 =     fSegment2 * fSegment;
				float hPos =          -2.0f * fSegment3 + 3.0f * fSegment2;
				float sourceTangent = sourceWeight * (fSegment3 - 2.0f * fSegment2 + fSegment);
				float targetTangent = targetWeight * (fSegment3 - fSegment2);
				float sx = matrix[9] * hPos + matrix[6] * targetTangent;
				float sy = matrix[10] * hPos + matrix[7] * targetTangent;
				float sz = hPos * matrix[11] - sourceTangent + targetTangent * matrix[8];

				// compute unit direction of the current segment
				float nxLast, nyLast, nzLast;
				// The first ring faces along -z, matching the start tangent.
				if (i == 0) {
					nxLast =  0.0f;
					nyLast =  0.0f;
					nzLast = -1.0f;
				} else {
					float dx = sx - px;
					float dy = sy - py;
					float dz = sz - pz;
					float segLen = (float) Math.sqrt (dx*dx + dy*dy + dz*dz);
					segmentLength[i-1] = segLen;
					totalSegmentLength += segLen;
					// The last ring is oriented along the end tangent instead of the final chord,
					// so it lines up with the target.
					if (i == segmentsLong) {
						if (pass == 1) {
							// calc angle (along normal) to align to target from end
							float angle = (float) ((float) (Math.atan2 (matrix[3]*ux + matrix[4]*uy + matrix[5]*uz,
									matrix[0]*ux + matrix[1]*uy + matrix[2]*uz) - Math.PI / 2) + Math.PI);
							// The twist still needed at the end is split evenly per segment. The rotation
							// below turns the up vector back by the angle of rotCos and rotSin, so
							// rotSin is negated and the up vector ends on the target's y axis.
							rotCos = (float) Math.cos(angle / segmentsLong);
							rotSin = -(float) Math.sin(angle / segmentsLong);
							// Rounds the texD repeats to a whole number: with texD 2 and total
							// length 3.3, texD times length is 6.6 and texOffset is 0.4, so in
							// pass 2 the last ring gets v = texP + 7.
							float uPtexD = texD * totalSegmentLength;
							texOffset = Math.round(uPtexD) - uPtexD;
							// Pass 1 stops before building a frame for the last ring, so the twist
							// is measured on the frame of the ring before the end.
							break;
						}
						nxLast = matrix[6];
						nyLast = matrix[7];
						nzLast = matrix[8];
					} else {
						float invSegLen = 1.0f / segLen;
						nxLast = dx * invSegLen;
						nyLast = dy * invSegLen;
						nzLast = invSegLen * dz;
					}
				}

				// calc up and around
				float ux2 = uy*nzLast - nyLast*uz;
				float uy2 = uz*nxLast - nzLast*ux;
				float uz2 = ux*nyLast - uy*nxLast;
				float uA = 1.0f / (float) Math.sqrt (ux2*ux2 + uy2*uy2 + uz2*uz2);
				ux2 *= uA;
				uy2 *= uA;
				uz2 *= uA;
				ux = nyLast*uz2 - uy2*nzLast;
				uy = nzLast*ux2 - uz2*nxLast;
				uz = nxLast*uy2 - ux2*nyLast;
				
				// Pass 1 only walks the curve to measure its length and final frame; it writes no
				// vertices.
				if (pass==1) {
					px = sx;
					py = sy;
					pz = sz;
					continue;
				}

				// rotate up vector around the segment direction for each ring after the first
			    if (i>0) {
					float oneMinusCos = 1.0f-rotCos;
					float xyTerm = nxLast*nyLast*oneMinusCos;
					float zSin = nzLast*rotSin;
					float xzTerm = nxLast*nzLast*oneMinusCos;
					float ySin = nyLast*rotSin;
					float yzTerm = nyLast*nzLast*oneMinusCos;
					float xSin = nxLast*rotSin;
					float uxNew = (rotCos + nxLast*nxLast*oneMinusCos)*ux + (xyTerm + zSin)*uy + (xzTerm - ySin)*uz;
					float uyNew = (xyTerm - zSin)*ux + (rotCos + nyLast*nyLast*oneMinusCos)*uy + (yzTerm + xSin)*uz;
					uz = uz*(rotCos + nzLast*nzLast*oneMinusCos) + (ux*(xzTerm + ySin) + uy*(yzTerm - xSin));
					ux = uxNew;
					uy = uyNew;
					ux2 = uy*nzLast - nyLast*uz;
					uy2 = uz*nxLast - nzLast*ux;
					uz2 = nyLast*ux - nxLast*uy;
				}

				// project loop onto current ring of segments using the orthonormal frame of the segment
				float va = texP + texOffset;
				float vb = va * i;
				vb /= segmentsLong;
				float vc = texD * totalSegmentLength;
				float v = vb + vc;
				for (int j=0; j<=segmentsAround; j++) {
					texCoords[2*vIndex  ] = loopU[j];
					texCoords[2*vIndex+1] = 1.0f - v;
					// Each vertex is the curve point plus radius times the loop point laid on the
					// side and up axes; the normal uses the same axes with loopN.
					coords   [3*vIndex  ] = sx + radius * (ux2*loopP[j*2] + ux*loopP[j*2+1]);
					coords   [3*vIndex+1] = sy + radius * (uy2*loopP[j*2] + uy*loopP[j*2+1]);
					coords   [3*vIndex+2] = sz + radius * (uz2*loopP[j*2] + uz*loopP[j*2+1]);
					normals  [3*vIndex  ] = ux2*loopN[j*2] + ux*loopN[j*2+1];
					normals  [3*vIndex+1] = uy2*loopN[j*2] + uy*loopN[j*2+1];
					normals  [3*vIndex+2] = uz2*loopN[j*2] + uz*loopN[j*2+1];
					vIndex++;
				}

				px = sx;
				py = sy;
				pz = sz;
			}
		}

		Lepton.dirtyMinY = true;
        // setEHLBufferObjects uploads the arrays only when it sees this flag.
        object.ehlIsRecalculated = true;
		return true;
	}


	/**
	 * Creates and fills the index buffer on the first call only, because indices never change. The
	 * vertex buffer holds three blocks: all positions, then all normals, then all texture
	 * coordinates. With 15 vertices that is 45+45+30 floats, or 480 bytes, with normals at byte
	 * 180 and texture coordinates at byte 360.
	 */
	public void setEHLBufferObjects()
	{
		if (ehlIndexBufferObject == null)
		{
			ehlVertexBufferObject = new int[1];
			ehlIndexBufferObject  = new int[1];
			GLES20.glGenBuffers (1, ehlVertexBufferObject, 0);
			GLES20.glGenBuffers (1, ehlIndexBufferObject,  0);
			GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
			ShortBuffer indexBuffer = ShortBuffer.wrap (index);
			GLES20.glBufferData (GLES20.GL_ELEMENT_ARRAY_BUFFER, 2*index.length, indexBuffer, GLES20.GL_STATIC_DRAW);
		}
		if (object.ehlIsRecalculated)
		{						
			// bind vertex buffer object for params below
			GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
			LeptonRenderer.checkGLError ("onDrawFrame 3.1.12");
			
			// allocate buffer storage once
			if (bufferSize == 0) {
				bufferSize = 4 * (coords.length + normals.length + texCoords.length);
				float[] bufferData = new float [bufferSize/4];
				FloatBuffer fb = FloatBuffer.wrap (bufferData);
				GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, bufferSize, fb, GLES20.GL_STATIC_DRAW);
			}
			FloatBuffer coordBuffer   = FloatBuffer.wrap (coords);
			GLES20.glBufferSubData (GLES20.GL_ARRAY_BUFFER, 0,
					                4 * coords.length,   coordBuffer);
			FloatBuffer normalBuffer  = FloatBuffer.wrap (normals);
			GLES20.glBufferSubData (GLES20.GL_ARRAY_BUFFER, 4 * coords.length,
									4 * normals.length,  normalBuffer);
			FloatBuffer texCoordBuffer= FloatBuffer.wrap (texCoords);
			GLES20.glBufferSubData (GLES20.GL_ARRAY_BUFFER, 4 * coords.length + 4 * normals.length,
					                4 * texCoords.length, texCoordBuffer);

			object.ehlIsRecalculated = false;
		}

		GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, ehlVertexBufferObject[0]);
		// Attribute 0 reads positions, 1 texture coordinates and 2 normals, each from its own
		// block with a tight stride. The index buffer is left bound for glDrawElements in render.
		GLES20.glVertexAttribPointer (0, 3, GLES20.GL_FLOAT, false, 12, 0);
		GLES20.glEnableVertexAttribArray (0);
		GLES20.glVertexAttribPointer (1, 2, GLES20.GL_FLOAT, false, 8,  4 * (coords.length + normals.length));
		GLES20.glEnableVertexAttribArray (1);
		GLES20.glVertexAttribPointer (2, 3, GLES20.GL_FLOAT, false, 12, 4 *  coords.length);
		GLES20.glEnableVertexAttribArray (2);
		GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, ehlIndexBufferObject[0]);
	}


	/**
	 * Draws 3*ehlTris indices from the buffers just bound and adds to the frame's triangle and
	 * batch counts. It then calls setGlobalBufferObject with the object's vboIndex, because this
	 * tube's own buffers are still bound.
	 */
	public void render()
	{
		setEHLBufferObjects();
	    GLES20.glDrawElements (GLES20.GL_TRIANGLES, 3*ehlTris, GLES20.GL_UNSIGNED_SHORT, 0);
	    Lepton.TRI_COUNT += ehlTris;
	    Lepton.BATCH_COUNT ++;
	    LeptonRenderer.setGlobalBufferObject (object.vboIndex, true);
	}


 	/**
 	 * Drops the object links and deletes any GL buffers that were created; the GL calls need the
 	 * GL context current on the calling thread.
 	 */
 	public void release()
 	{
 		object = null;
 		target = null;
    	if (ehlVertexBufferObject != null) {
    		if (ehlVertexBufferObject[0] != -1) GLES20.glDeleteBuffers (1, ehlVertexBufferObject, 0);
		}
    	if (ehlIndexBufferObject != null) {
    		if (ehlIndexBufferObject[0] != -1) GLES20.glDeleteBuffers (1, ehlIndexBufferObject, 0);
    	}
 	}
}
