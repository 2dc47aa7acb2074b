package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Java data structure for a triangle mesh. Every buffer is a direct, native-order ByteBuffer (or
 * a view of one), so the native mesh library can read it in place.
 */
public class TangoMesh {
    public int numVertices = 0;
    public int numFaces = 0;
    /**
     * Bytes per vertex color, usually 3 (RGB) or 4 (RGBA).
     */
    public int numColorChannels = 0;

    public boolean hasNormals = false;
    public boolean hasColors = false;
    public boolean hasTextures = false;
    public boolean hasTexCoords = false;

    /**
     * 3 floats per vertex.
     */
    public ByteBuffer verticesByteBuffer;
    public FloatBuffer vertices;
    /**
     * 3 vertex indices (ints, 0-based) per face.
     */
    public ByteBuffer facesByteBuffer;
    public IntBuffer faces;
    /**
     * 3 floats per vertex.
     */
    public ByteBuffer normalsByteBuffer;
    public FloatBuffer normals;
    /**
     * 2 floats (u, v) per vertex.
     */
    public ByteBuffer texCoordsByteBuffer;
    public FloatBuffer texCoords;
    /**
     * numColorChannels unsigned bytes per vertex.
     */
    public ByteBuffer colors;

    /**
     * One texture per face group that has one.
     */
    public TangoTexture[] textures;
    public TangoMeshFaceGroup[] faceGroups;

    /**
     * Address of the native storage of a mesh built by native code; 0 for a mesh built in Java.
     */
    private long nativeHandle = 0;

    /**
     * @return The native handle to pass to TangoMeshUtils.releaseMesh, 0 if the mesh was built in
     * Java.
     */
    public long getNativeHandle() {
        return nativeHandle;
    }
}
