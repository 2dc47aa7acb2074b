package com.google.atap.tango.mesh.io.obj;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a TangoMesh from the parts of a parsed OBJ file.
 *
 * An OBJ Mesh consists of
 * Vertices = a 3-D positions
 * Normals = a 3-D unit vectors
 * TexCoords = a 2-D UV coordinates
 * Faces = index offsets for vertices, normals, and tex coords
 * Face Groups = groups of contiguous faces with usemtl when the material changes
 * Materials = material properties which can have textures
 */
class TangoMeshObj {

    private static final int BYTES_PER_FLOAT = 4;
    private static final int BYTES_PER_INT = 4;
    private TangoMesh mMesh;
    private List<TangoMeshFaceGroup> mFaceGroups;
    /**
     * Index of the last filled slot in mMesh.textures; -1 means none yet.
     */
    private int mLastAddedTextureId = -1;

    public TangoMeshObj(TangoMesh mesh) {
        mMesh = mesh;
    }

    /**
     * Add a 3-dimension vertex to the OBJ
     *
     * @param vertex A vertex
     */
    void addVertex(float[] vertex) {
        // Values are appended in call order. setDimensions must run first, and more than
        // numVertices vertices overflow the buffer.
        for (float v : vertex) {
            mMesh.vertices.put(v);
        }
    }

    /**
     * Add a 3-dimension normal to the OBJ
     *
     * @param normal A normal
     */
    void addNormal(float[] normal) {
        // Initialize the normals buffer if necessary.
        if (mMesh.normals == null) {
            mMesh.hasNormals = true;
            // Sized for one normal per vertex from numVertices, so setDimensions must run before
            // the first normal.
            mMesh.normalsByteBuffer = ByteBuffer.allocateDirect(mMesh.numVertices * 3 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
            mMesh.normals = mMesh.normalsByteBuffer.asFloatBuffer();
        }

        for (float n : normal) {
            mMesh.normals.put(n);
        }
    }

    /**
     * Add a 2-dimension UV coordinate to the OBJ
     *
     * @param texCoord A uv coordinate
     */
    public void addTexCoords(float[] texCoord) {
        // Initialize the texCoords buffer if necessary.
        if (mMesh.texCoords == null) {
            mMesh.hasTexCoords = true;
            // Sized for one UV pair per vertex, so setDimensions must run before the first
            // coordinate.
            mMesh.texCoordsByteBuffer = ByteBuffer.allocateDirect(mMesh.numVertices * 2 * BYTES_PER_FLOAT).order(ByteOrder.nativeOrder());
            mMesh.texCoords = mMesh.texCoordsByteBuffer.asFloatBuffer();
        }

        for (float t : texCoord) {
            mMesh.texCoords.put(t);
        }
    }

    /**
     * Add a color given as float channels, stored as unsigned bytes.
     * @param color The float channels of the color.
     */
    void addColor(float[] color) {
        // Initialize the Mesh
        if( mMesh.colors == null ) {
            mMesh.hasColors = true;
            // The first color fixes the channel count. Storage is one byte per channel; for
            // example, 1000 vertices with 3 channels take 3000 bytes.
            mMesh.numColorChannels = color.length;
            mMesh.colors = ByteBuffer.allocateDirect(mMesh.numVertices * mMesh.numColorChannels).
                    order(ByteOrder.nativeOrder());
        }

        for( float f : color ) {
            mMesh.colors.put(TangoMeshFileByteUtils.convertFloatColorToUByte(f));
        }
    }

    /**
     * Add a face to the OBJ. A face consists of three vertices; only their position indices
     * are stored.
     *
     * @param face A TangoMeshObjFace
     */
    void addFace(TangoMeshObjFace face) {
        // only worry about positions
        mMesh.faces.put(face.vertices[0]);
        mMesh.faces.put(face.vertices[1]);
        mMesh.faces.put(face.vertices[2]);

        // Add the face to the face array and increment the group (if exists)
        if( mFaceGroups == null ) {
            // A face added before any addFaceGroup call opens an implicit group at face 0 with no
            // texture.
            TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
            faceGroup.startFace = 0;
            faceGroup.numFaces = 1;
            faceGroup.textureId = -1;
            mFaceGroups = new ArrayList<>();
            mFaceGroups.add(faceGroup);
        } else {
            // Faces always count into the most recently added group.
            mFaceGroups.get(mFaceGroups.size() - 1).numFaces++;
        }
    }

    /**
     * Add an empty group of faces starting after the last group
     *
     * @param textureId Texture ID for the face group
     */
    void addFaceGroup(int textureId) {
        if( mFaceGroups == null ) {
            mFaceGroups = new ArrayList<>();
        }
        // find the new starting point
        int size = mFaceGroups.size();
        int startFace = 0;
        if( size > 0) {
            TangoMeshFaceGroup oldGroup = mFaceGroups.get(size - 1);
            // Groups are contiguous. For example, a previous group starting at 10 with 5 faces
            // makes the new group start at 15.
            startFace = oldGroup.startFace + oldGroup.numFaces;
        }
        // add the new face group
        TangoMeshFaceGroup faceGroup = new TangoMeshFaceGroup();
        faceGroup.startFace = startFace;
        faceGroup.numFaces = 0;
        faceGroup.textureId = textureId;
        mFaceGroups.add(faceGroup);
    }

    /**
     * Adds a texture for the next face group that has none yet
     * @param texture
     */
    void addTexture(TangoTexture texture) {
        // If we have not inited face groups, we can't initialize textures
        if( mFaceGroups == null ) {
            return;
        }

        // If we haven't inited textures and we have a face group w/o a texture idx
        if( mLastAddedTextureId < (mFaceGroups.size() - 1)) {
            if (!mMesh.hasTextures) {
                mMesh.hasTextures = true;
                // The array is sized to the group count at the time the first texture arrives.
                mMesh.textures = new TangoTexture[mFaceGroups.size()];
            }
            mLastAddedTextureId++;
            mMesh.textures[mLastAddedTextureId] = texture;
        }
    }

    /**
     * @return The TangoMesh created by the parser
     */
    public TangoMesh getMesh() {
        return mMesh;
    }

    /**
     * Initializes the TangoMesh. Sets up ByteBuffers and Buffers for vertices and faces.
     * @param numVertices
     * @param numFaces
     */
    public void setDimensions(int numVertices, int numFaces) {
        mMesh.numVertices = numVertices;
        mMesh.numFaces = numFaces;

        // Init vertices
        mMesh.verticesByteBuffer = ByteBuffer.allocateDirect(byteCount(numVertices, 3, BYTES_PER_FLOAT)).order(ByteOrder.nativeOrder());
        mMesh.vertices = mMesh.verticesByteBuffer.asFloatBuffer();
        // Face indices are ints of BYTES_PER_INT bytes. For example, 100
        // faces take 1200 bytes, or 300 ints.
        mMesh.facesByteBuffer = ByteBuffer.allocateDirect(byteCount(numFaces, 3, BYTES_PER_INT)).order(ByteOrder.nativeOrder());
        mMesh.faces = mMesh.facesByteBuffer.asIntBuffer();
    }

    /**
     * @return The number of bytes needed for count elements of the given size, which must fit
     * into a single buffer.
     */
    private static int byteCount(int count, int components, int bytesPerComponent) {
        // The product is computed in long so it cannot wrap. For example, 200,000,000 vertices
        // times 12 bytes exceeds Integer.MAX_VALUE and is rejected.
        long size = (long) count * components * bytesPerComponent;
        if (count < 0 || size > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Invalid element count: " + count);
        }
        return (int) size;
    }

    /**
     * Set the FaceGroups on the TangoMesh
     */
    public void setFaceGroups() {
        if( mFaceGroups == null ) {
            return;
        }
        // first convert from list to array
        mMesh.faceGroups = mFaceGroups.toArray(new TangoMeshFaceGroup[mFaceGroups.size()]);
    }
}
