/*
 * Decodes mesh geometry for every model object into 8-float vertices (position, UV, normal) and
 * uploads them into OpenGL array buffers. decodeAllMeshes first looks for one raw geometry file,
 * then one packed geometry file, and otherwise lets decodeMesh load a separate bin per object.
 * decodeMesh reads each object's header, bounds and materials in object order from a shared
 * big-endian buffer. For packed files it also dequantizes the vertices. For raw files the vertex
 * floats follow all headers, and decodeRawMesh reads them in a second pass in the same order.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;

public class MeshDecoder {

	/**
	 * Header flag bit. In raw mode, objects with the same bin name share one decoded vertex array
	 * and VBO range instead of reading the data twice.
	 */
	private static final int DUPLICATES_ELIMINATED_FLAG = 8;
	private static String TAG = "Lepton";
	/**
	 * Maps a bin name to the first object decoded from it when duplicates are eliminated. It is
	 * cleared at the start of every decodeAllMeshes run.
	 */
	private static Hashtable<String,LeptonObject> decodedMeshes = new Hashtable<String,LeptonObject>();
	
	/**
	 * VBO last bound by decodeRawMesh, so consecutive objects in the same VBO skip rebinding; -1
	 * forces the next bind.
	 */
	private static int currentVBO = -1;
	
	/**
	 * Header flag bit for full-precision floats. Together with the bit below it decides whether
	 * box z values are negated.
	 */
	private static int PRECISE_FP_FLAG = 16;
	/**
	 * When this bit is set, stored per-material box z values are kept as read.
	 */
	private static int BBZ_NEG_FLAG = 32;
	/**
	 * Keeps the precise-geometry log line to one per decodeAllMeshes run.
	 */
	private static boolean PRECISE_MESSAGE_PRINTED = false;
	
	public static void decodeAllMeshes() {
		
		Log.d(TAG,"decodeAllMeshes Lepton.MODEL.objects.size()="+Lepton.MODEL.objects.size());
		PRECISE_MESSAGE_PRINTED = false;
		
		long start = Lepton.getTimeMicros();
		// Without clearing, duplicate detection could match objects from a model decoded earlier.
		decodedMeshes.clear();
		
		ByteBuffer buf = null;
		boolean precise = false;
		boolean geometryLoaded = false;
		for (int i=0;i<Lepton.MODEL.objectsVector.size();i++) {
			LeptonObject obj = Lepton.MODEL.objectsVector.get(i);
			// The shared file is loaded only on the first object. Later objects reuse the same
			// buffer, whose position has already advanced past the earlier headers.
			if (!geometryLoaded) {
				String binURL = Lepton.BASE_DIR+"/geometry_raw.bin";
				Log.d(TAG,"Load "+binURL+" Lepton.BASE_DIR="+Lepton.BASE_DIR);
				byte[] bytes = ContentManagerQS.loadFileBytes(binURL,Lepton.LEPTON_VIEWER||Lepton.INSTART_MODE);
				if (bytes!=null) {
					geometryLoaded = true;
					buf = ByteBuffer.wrap(bytes);
					Log.d(TAG,"***** Using RAW geometry bin length="+bytes.length+" "+buf.remaining());
					// In raw mode decodeMesh reads only headers, and the vertex floats are read in
					// the second pass below.
					precise = true;
				}
				else {
					Log.d(TAG,"***** RAW geometry bin not found");
				}
			}
			if (!geometryLoaded) {
				byte[] bytes = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR+"/geometry.bin",Lepton.LEPTON_VIEWER||Lepton.INSTART_MODE);
				if (bytes!=null) {
					buf = ByteBuffer.wrap(bytes);
					Log.d(TAG,"***** Using single geometry bin");
				}
				else {
					Log.d(TAG,"***** Single geometry bin not found");
				}
				// This is marked loaded even when the file is missing. buf then stays null, and
				// decodeMesh loads a separate bin for each object.
				geometryLoaded = true;
			}
			if (obj.hasMesh)
				decodeMesh(obj, geometryLoaded ? buf : null, precise);
		}
		// The raw vertex block starts right after the last header, so this pass can run only after
		// every header has been read.
		if (precise) {
			// align the raw vertex data to 4 bytes
			if (buf.position() % 4!=0) {
				// Headers are built from shorts, ints and floats, so the position is even.
				// Skipping one short moves an offset of 2 mod 4 to the next multiple of 4.
				buf.getShort();
			}
			// raw vertex data is little endian
			buf.order(ByteOrder.LITTLE_ENDIAN);
			// Reset so that the first raw object always binds its VBO.
			currentVBO=-1;
			for (int i=0;i<Lepton.MODEL.objectsVector.size();i++) {
				LeptonObject obj = Lepton.MODEL.objectsVector.get(i);
				// Duplicates share the first object's array and range and have no vertex data in
				// the block. The object order must match the header pass.
				if (obj.hasMesh && !obj.isDuplicate)
					decodeRawMesh(obj, buf);
			}
		}
		Log.d(TAG,"Mesh decoding time = "+(Lepton.getTimeMicros()-start)+" mcs");
		// update progresss bar in Instart
		if (Lepton.LEPTON_VIEWER||Lepton.INSTART_MODE) {
			// Counts the geometry as one loaded component for the progress bar.
			Lepton.MODEL.componentsLoaded = Lepton.MODEL.componentsLoaded + 1;
			InstartProgressbar.setLoading(Lepton.MODEL.componentsLoaded, Lepton.MODEL.componentsToLoad);
		}
	}
	
	
	/**
	 * Reads faces*3 records. Each is either 8 little-endian floats or one int that refers back to
	 * an earlier vertex.
	 */
	private static void decodeRawMesh(LeptonObject obj, ByteBuffer buf) {
		int FLOATS_PER_VERTEX = 8;
		// This is 3 vertices per face times 8 floats. For example, 2 faces give 48 floats, read as
		// 6 records.
		int facesTimes24 = obj.faces*24;
		float[] vb = obj.VERTEX_BUFFER;
		// A null or short array stops decoding before any write or upload.
		if (vb==null || facesTimes24<0 || vb.length<facesTimes24) {
			Log.e(TAG,"Vertex buffer of "+obj.bin+" does not match face count "+obj.faces);
			return;
		}
		for (int j=0;j<facesTimes24;j+=FLOATS_PER_VERTEX) {
			// The mark lets the int be put back: when it is not a back reference, its 4 bytes are
			// the first float of the vertex.
			buf.mark();
			int offset = buf.getInt();
			// Only values from 1 to 0x3FFFFF count as back references. Zero and every other bit
			// pattern are read as float data.
			if (offset<=0||offset>=4194304) {//0x400000
				buf.reset();
				vb[j] = buf.getFloat();
				vb[j+1] = buf.getFloat();
				vb[j+2] = buf.getFloat();
				vb[j+3] = buf.getFloat();
				vb[j+4] = buf.getFloat();
				vb[j+5] = buf.getFloat();
				vb[j+6] = buf.getFloat();
				vb[j+7] = buf.getFloat();
			}
			else {
				// vertex repeats one decoded earlier, offset is in vertices
				if (offset*FLOATS_PER_VERTEX>j) {
					Log.e(TAG,"Wrong vertex back reference "+offset+" in "+obj.bin);
					return;
				}
				System.arraycopy(vb, j-offset*FLOATS_PER_VERTEX, vb, j, FLOATS_PER_VERTEX);
			}
		}
		if (currentVBO!=obj.vboIndex) {
			// Binds only when the object's VBO differs from the one bound last.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[obj.vboIndex]);
			currentVBO=obj.vboIndex;
		}
		// The byte offset is vertexIndex * 8 floats * 4 bytes, and the whole array fills the
		// object's range.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, obj.vertexIndex*8*4, obj.faces*3*8*4, FloatBuffer.wrap(vb));
		LeptonObject.allocatedTriangleCount+=obj.faces;
		if (LeptonObject.allocatedTriangleCount>8) Lepton.MODEL.is2D=false;
	}
	
	public static void decodeMesh(LeptonObject obj, ByteBuffer buf, boolean precise) {
		
		// Without a shared buffer, the object's own bin is loaded.
		if (buf==null) {
			String binURL = Lepton.BASE_DIR+"/"+obj.bin;
			byte[] bytes = ContentManagerQS.loadFileBytes(binURL,Lepton.LEPTON_VIEWER||Lepton.INSTART_MODE);
			buf = ByteBuffer.wrap(bytes!=null ? bytes : new byte[0]);	// a missing bin is an empty buffer
		}
		if (buf.remaining()==0) {
			Log.e(TAG,"Empty byte buffer");
			obj.hasMesh = false;	// nothing to draw: its box stays unset
			return;
		}
		
		// Fields here use ByteBuffer's default big-endian order; only the raw vertex block is
		// little endian.
		short magic = buf.getShort();
		// The short is masked to 16 bits so that it compares as unsigned with 0xADFF.
		if ((magic&0xFFFF)!=0xADFF) {
			Log.e(TAG,"Wrong header magic="+magic);
			return;
		}

		int flags = buf.getInt();
		if (precise && (flags&PRECISE_FP_FLAG)!=0) {
			if (!PRECISE_MESSAGE_PRINTED) {
				Log.d(TAG,"***** Using precise geometry");
				PRECISE_MESSAGE_PRINTED = true;
			}
		}

		
		int faces = buf.getInt();
		// This keeps faces*96, the vertex data's byte size (3 vertices * 8 floats * 4 bytes),
		// within int range. Counts above 22369621 are rejected.
		if (faces<0 || faces>Integer.MAX_VALUE/96) {
			Log.e(TAG,"Wrong face count "+faces+" in "+obj.bin);
			return;
		}
		if (faces>32) Lepton.MODEL.is2D=false;
		int VERTEX_INDEX_TYPE = buf.getInt();			//type of the vertex index, int16 or byte
		int VERTEX_VERTEX_TYPE_POSITION = buf.getShort();	//type of the 3D position in each vertex
		int VERTEX_VERTEX_TYPE_UV = buf.getShort();		//type of the UV position in each vertex
		int VERTEX_VERTEX_TYPE_NORMAL = buf.getShort();	//type of the Normal position in each vertex
		// The binary count wins, because the vertex array and all the reads below are sized from
		// it.
		if (faces != obj.faces) {
			Log.e(TAG,"Face count of "+obj.bin+" is "+obj.faces+" in XML and "+faces+" in binary file. Value from binary is used.");
			obj.faces = faces;
		}
		
		float[] minXYZ = obj.minXYZ;
		float[] maxXYZ = obj.maxXYZ;
		float[] minUV = obj.minUV;
		float[] maxUV = obj.maxUV;
		
		// The bounds are stored interleaved per axis: min, then max.
		for (int k=0;k<3;k++) {
			minXYZ[k] = buf.getFloat();
			maxXYZ[k] = buf.getFloat();
		}

		// For COLLADA the z bounds are negated here, and the box and vertices below negate z
		// again.
		if (Lepton.MODEL.COLLADA) {
			minXYZ[2] = -minXYZ[2];
			maxXYZ[2] = -maxXYZ[2];
		}

		// These are the eight corners from every min/max combination, with z negated to match the
		// negated vertex z.
		obj.bb = new float[][] {
			{minXYZ[0],minXYZ[1],-maxXYZ[2]},
			{minXYZ[0],minXYZ[1],-minXYZ[2]},
			{minXYZ[0],maxXYZ[1],-maxXYZ[2]},
			{minXYZ[0],maxXYZ[1],-minXYZ[2]},
			{maxXYZ[0],minXYZ[1],-maxXYZ[2]},
			{maxXYZ[0],minXYZ[1],-minXYZ[2]},
			{maxXYZ[0],maxXYZ[1],-maxXYZ[2]},
			{maxXYZ[0],maxXYZ[1],-minXYZ[2]},
		};

		// UVs count as present only when some UV bound is nonzero; otherwise packed vertices carry
		// no U and V shorts.
		boolean noUV = true;
		for (int k=0;k<2;k++) {
			minUV[k] = buf.getFloat();
			maxUV[k] = buf.getFloat();
			if (minUV[k]!=0||maxUV[k]!=0) noUV = false;
		}

		// Each material entry is a short id followed by an int face count.
		obj.matLen = buf.getShort();
		if (obj.matLen<0) {
			Log.e(TAG,"Wrong material count "+obj.matLen+" in "+obj.bin);
			return;
		}
		obj.mat = new int[obj.matLen];
		obj.matCount = new int[obj.matLen];
		for (int i=0;i<obj.matLen;i++) {
			obj.mat[i] = buf.getShort();
			obj.matCount[i] = buf.getInt();
		}

		int ombbox_index = 0;
		int ombbox_face_limit = 0;
		if (Lepton.OM_CULL||precise) {
			obj.ombbox = new BoundingBox[obj.matLen];
			for (int i=0;i<obj.ombbox.length;i++)
				obj.ombbox[i] = new BoundingBox();
			// This is the vertex index where the first material's vertices end.
			ombbox_face_limit = obj.matLen>0 ? obj.matCount[0]*3 : 0;
		}
		
		// The LOD locations are read only so that the buffer advances past them.
		int LOD_POINTER_LOCATION = buf.getInt();
		int LOD_DISTANCES_LOCATION = buf.getInt();
		int LOD_MATERIALS_LOCATION = buf.getInt();
		int LOD_VERTICES_LOCATION = buf.getInt();

		boolean duplicatesIsEliminated = precise && (flags&DUPLICATES_ELIMINATED_FLAG)!=0;
		if (duplicatesIsEliminated) {
			LeptonObject otherObj = decodedMeshes.get(obj.bin);
			if (otherObj!=null) {
				// The duplicate points at the first object's array and VBO range, so it takes no
				// new space.
				obj.vboIndex = otherObj.vboIndex;
				obj.VERTEX_BUFFER = otherObj.VERTEX_BUFFER;
				obj.vertexIndex = otherObj.vertexIndex;
				obj.isDuplicate = true; //decode raw mesh after all meshes load finish
				Log.w(TAG,"Mesh duplicate detected "+obj.bin+" this.vboIndex="+obj.vboIndex);
			}
		}
		
		float[] vb = null;
		if (precise && obj.isDuplicate); // nop
		else {
			vb = obj.VERTEX_BUFFER = new float[faces*3*8];
			// COMMON_VERTEX_BUFFER_INDEX counts floats, so dividing by 8 gives a vertex index.
			obj.vertexIndex = Lepton.COMMON_VERTEX_BUFFER_INDEX/8;
			// If the range would pass MAX_BUFFER_SIZE bytes, a new VBO is allocated and filling
			// restarts at 0. For example, vertexIndex 1000 with 100 faces needs (1000+300)*32 =
			// 41600 bytes.
			if ((obj.vertexIndex+faces*3)*8*4>LeptonObject.MAX_BUFFER_SIZE) {
				LeptonObject.allocateVBO();
				Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
				obj.vertexIndex=0;
			}
			obj.vboIndex = LeptonObject.currentVBOIndex;
		}
		
		if (duplicatesIsEliminated&&!obj.isDuplicate) {//store geometry when first time decoded
			decodedMeshes.put(obj.bin, obj);
		}
		
		// Raw mode advances the float counter for the whole array at once and reads the stored
		// per-material boxes. The vertices come later from decodeRawMesh.
		if (precise) {
			if (!obj.isDuplicate)
				Lepton.COMMON_VERTEX_BUFFER_INDEX+=faces*3*8;
			//read bounding box
			for (int i=0;i<obj.ombbox.length;i++) {
				for (int j=0;j<8;j++) {
					float x = buf.getFloat();
					float y = buf.getFloat();
					float z = buf.getFloat();
					// z is negated only for precise data whose boxes are not already negated and
					// that is not COLLADA.
					if ((flags&PRECISE_FP_FLAG)!=0&&(flags&BBZ_NEG_FLAG)==0&&!Lepton.MODEL.COLLADA) z=-z;
					obj.ombbox[i].put(j,x,y,z);
				}
			}
			return;
		}
		
		float[] xyzMult = new float[3];
		for (int k=0;k<3;k++) {
			// Positions split the range into 2^(bits-1)-1 steps. For example, 16 bits over 0..10
			// give 10/32767 per step.
			xyzMult[k] = (maxXYZ[k]-minXYZ[k])/((1<<(VERTEX_VERTEX_TYPE_POSITION-1))-1);
		}
		float[] uvMult = new float[2];
		for (int k=0;k<2;k++) {
			// UVs and normals use 2^bits-1 steps. For a normal with min -1 and 8 bits, code 0
			// gives -1 and 255 gives 1.
			uvMult[k] = (maxUV[k]-minUV[k])/((1<<(VERTEX_VERTEX_TYPE_UV))-1);
		}
		float normalMult = 2f/((1<<(VERTEX_VERTEX_TYPE_NORMAL))-1);
		
		for (int i=0;i<faces*3;i++) {
			int offset = i*8;
			// A negative first short marks a back reference instead of a position.
			int vertexIndex = buf.getShort();
			if (vertexIndex<0) {
				// Together with the next short this forms a negative 32-bit offset. Shorts 0xFFFF
				// then 0xFFFE give -2, which copies the vertex two back.
				vertexIndex<<=16;//sign extension
				vertexIndex|=(buf.getShort()&0xFFFF);
				// A reference before the first vertex stops decoding before any upload.
				if (i+vertexIndex<0) {
					Log.e(TAG,"Wrong vertex back reference "+vertexIndex+" in "+obj.bin);
					return;
				}
				int backOffset = vertexIndex*8;
				vb[offset] = vb[offset+backOffset];
				vb[offset+1] = vb[offset+backOffset+1];
				vb[offset+2] = vb[offset+backOffset+2];
				vb[offset+3] = vb[offset+backOffset+3];
				vb[offset+4] = vb[offset+backOffset+4];
				vb[offset+5] = vb[offset+backOffset+5];
				vb[offset+6] = vb[offset+backOffset+6];
				vb[offset+7] = vb[offset+backOffset+7];
			}
			else {
				int quant_vertex_x = vertexIndex;
				int quant_vertex_y = buf.getShort();
				int quant_vertex_z = buf.getShort();
				vb[offset] =   dequantize(quant_vertex_x,minXYZ[0],xyzMult[0]); 	//add vertex X
				vb[offset+1] = dequantize(quant_vertex_y,minXYZ[1],xyzMult[1]); 	//add vertex Y
				// z is negated, as in the object box.
				vb[offset+2] = -dequantize(quant_vertex_z,minXYZ[2],xyzMult[2]); 	//add vertex Z
				if (noUV) {
					vb[offset+3] = 0; //U
					vb[offset+4] = 0; //V
				}
				else {
					int quant_vertex_u = buf.getShort();
					int quant_vertex_v = buf.getShort();
					vb[offset+3] = dequantize(quant_vertex_u,minUV[0],uvMult[0]); //U
					vb[offset+4] = dequantize(quant_vertex_v,minUV[1],uvMult[1]); //V
				}
				// V is flipped to 1-v, so the zero UVs of meshes without UVs become V=1.
				vb[offset+4] = 1 - vb[offset+4];
				// Flag bit 1 selects two-component normals whose z is rebuilt from unit length.
				if ((flags&1)!=0) {//old normal format
					int quant_custom_normal_x = buf.getShort();
					//sign bit 0x8000 holds the sign of the normal's z
					int quant_custom_normal_y = buf.getShort();
					float z_sign = 1;
					if ((quant_custom_normal_y&0x8000)!=0) {
						z_sign=-1;
						quant_custom_normal_y&=0x7FFF;
					}
					vb[offset+6] = dequantize(quant_custom_normal_y,-1f,normalMult);
					vb[offset+5] = dequantize(quant_custom_normal_x,-1f,normalMult);
					float dot = vb[offset+6]*vb[offset+6] + vb[offset+5]*vb[offset+5];
					if (dot>1) dot = 1;
					// z = -sign*sqrt(1-x²-y²). The sum is clamped to 1 so that rounding cannot
					// make the root NaN.
					vb[offset+7] = -z_sign * (float)Math.sqrt(1-dot);
				}
				else {//new normal format
					vb[offset+5] = dequantize(buf.getShort(),-1f,normalMult); 	//norm X
					vb[offset+6] = dequantize(buf.getShort(),-1f,normalMult); 	//norm Y
					vb[offset+7] = -dequantize(buf.getShort(),-1f,normalMult); 	//norm Z
				}
			}
			Lepton.COMMON_VERTEX_BUFFER_INDEX += 8;
			//fill bounding box for occlusion culling
			if ((Lepton.OM_CULL||precise) && obj.ombbox.length>0) {
				// Once the vertex index reaches the current material's end, the next box is used
				// and its vertex count added; the last box takes any remainder.
				if (i>=ombbox_face_limit && ombbox_index<obj.ombbox.length-1) {
					ombbox_index++;
					ombbox_face_limit += obj.matCount[ombbox_index]*3;
				}
				// Grows the current material's box by this vertex position.
				obj.ombbox[ombbox_index].put(vb[offset],vb[offset+1],vb[offset+2]);
			}
		}
		

		// Uploads into whichever array buffer is bound at the moment, at the object's byte range.
		GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, obj.vertexIndex*8*4, faces*3*8*4, FloatBuffer.wrap(vb));	
		LeptonObject.allocatedTriangleCount+=faces;
		System.out.println("decoded geometry "+obj.objID+" object.vboIndex="+obj.vboIndex);
	}
	
	private static float floorToHundredths(float f) {
		return ((float)Math.floor(f*100))/100f;
	}
	
	private static float dequantize(int c, float min, float mult){
		// For example, min -1, mult 2/255 and c 128 give about 0.004.
		return min+c*mult;
	}
	
}
