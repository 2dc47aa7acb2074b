package com.google.atap.tango.mesh;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Utility functions to manipulate TangoMeshs. Uses native libraries.
 */
public class TangoMeshUtils {

    private static final String TAG = TangoMeshUtils.class.getSimpleName();

    static {
        // Runs once, when the class is first loaded. If the library is missing, this class cannot
        // be used.
        System.loadLibrary("tango_java_mesh_lib");
    }

    /**
     * @param mesh TangoMesh to get the average color for
     * @return RGBA floats of the average color of this TangoMesh
     */
    public static float[] getAverageColor(TangoMesh mesh) {
        if (!mesh.hasColors) {
            // A mesh without colors gets opaque black, and the native code is not called.
            return new float[]{0f, 0f, 0f, 1f};
        }
        return getNativeAvgColor(mesh);
    }

    /**
     * Merges meshes together.
     * @param meshes A list of meshes
     * @return A merged TangoMesh with vertices, faces, and normals and colors if present,
     * or null if any mesh has textures
     */
    public static TangoMesh mergeMeshes( TangoMesh[] meshes ) {
        // Find the total size of all arrays
        int verticesCapacity = 0;
        int facesCapacity = 0;
        int normalsCapacity = 0;
        int colorsCapacity = 0;
        int totalVertices = 0;
        int totalFaces = 0;
        // Starts at 4 if no mesh with colors is counted. Otherwise it holds the channel count of
        // the last counted mesh with colors.
        int totNumColorChans = 4;
        for (TangoMesh mesh : meshes) {
            // This skip test must match the one in the merge loop, or the sizes and the copies
            // will disagree.
            if (mesh == null || mesh.verticesByteBuffer == null ) {
                continue;
            }
            if (mesh.hasTextures) {
                Log.e(TAG, "Cannot merge meshes with textures");
                // A single textured mesh aborts the whole merge.
                return null;
            }
            // Sizes come from buffer capacities, so every source buffer is assumed to have
            // position 0 and limit equal to capacity.
            verticesCapacity += mesh.verticesByteBuffer.capacity();
            facesCapacity += mesh.facesByteBuffer.capacity();
            if (mesh.hasNormals) {
                normalsCapacity += mesh.normalsByteBuffer.capacity();
            }
            if (mesh.hasColors) {
                colorsCapacity += mesh.colors.capacity();
                totNumColorChans = mesh.numColorChannels;
            }
            totalVertices += mesh.numVertices;
            totalFaces += mesh.numFaces;
        }

        // allocate TangoMesh arrays
        TangoMesh mesh = new TangoMesh();
        mesh.verticesByteBuffer = ByteBuffer.allocateDirect(verticesCapacity).order(ByteOrder.nativeOrder());
        mesh.facesByteBuffer = ByteBuffer.allocateDirect(facesCapacity).order(ByteOrder.nativeOrder());
        // Normals and colors, where any mesh has them, cover every vertex; those of meshes
        // without them stay zero.
        if (normalsCapacity > 0) {
            mesh.normalsByteBuffer = ByteBuffer.allocateDirect(totalVertices * 12).order(ByteOrder.nativeOrder());
        }
        if (colorsCapacity > 0) {
            mesh.colors = ByteBuffer.allocateDirect(totalVertices * totNumColorChans).order(ByteOrder.nativeOrder());
        }

        // merge the arrays
        int facesCounter = 0;
        int vertexOffset = 0;
        for (TangoMesh submesh : meshes) {
            if (submesh == null || submesh.verticesByteBuffer == null ) {
                continue;
            }
            // put copies a whole duplicate of each submesh buffer, so the submesh buffers keep
            // their positions and can be merged again.
            mesh.verticesByteBuffer.put(submesh.verticesByteBuffer.duplicate().clear());
            if (mesh.normalsByteBuffer != null && submesh.hasNormals) {
                ((Buffer) mesh.normalsByteBuffer).position(vertexOffset * 12);
                mesh.normalsByteBuffer.put(submesh.normalsByteBuffer.duplicate().clear());
            }
            if (mesh.colors != null && submesh.hasColors) {
                ((Buffer) mesh.colors).position(vertexOffset * totNumColorChans);
                mesh.colors.put(submesh.colors.duplicate().clear());
            }
            // Indices are shifted by the number of vertices already merged. For example, after a
            // first mesh of 100 vertices and 50 faces, the second mesh's index 0 becomes 100 and
            // is written starting at int 150.
            mergeFaces(submesh.facesByteBuffer, submesh.numFaces * 3, mesh.facesByteBuffer, facesCounter, vertexOffset);
            facesCounter += submesh.numFaces * 3;
            vertexOffset += submesh.numVertices;
        }

        // set the buffer positions to 0
        ((Buffer) mesh.verticesByteBuffer).position(0);
        ((Buffer) mesh.facesByteBuffer).position(0);
        if (mesh.normalsByteBuffer != null) {
            ((Buffer) mesh.normalsByteBuffer).position(0);
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        }
        if (mesh.colors != null) {
            ((Buffer) mesh.colors).position(0);
        }
        // asFloatBuffer and asIntBuffer view the bytes from the current position, so the positions
        // must be reset to 0 before these views are made.
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        mesh.faces = mesh.facesByteBuffer.asIntBuffer();

        // set relative flags
        mesh.hasColors = mesh.colors != null;
        mesh.hasNormals = mesh.normalsByteBuffer != null;
        mesh.hasTextures = false;
        mesh.hasTexCoords = false;
        mesh.numColorChannels = totNumColorChans;
        mesh.numVertices = totalVertices;
        mesh.numFaces = totalFaces;

        return mesh;
    }

    /**
     * Merges array1 with array2, simply appending faces while incrementing the index by the index Offset
     * @param facesArray1 An array of faces
     * @param length the number of facesArray1 being used
     * @param facesArray2 A second array of faces
     * @param facesArray2Pos Starting position for the array2. Writes will start here.
     * @param indexOffset The index offset, added to the index value of each face in array1
     * @return the merged array
     */
    public static ByteBuffer mergeFaces(ByteBuffer facesArray1, int length, ByteBuffer facesArray2,
                                        int facesArray2Pos, int indexOffset) {
        // The native code receives the write start explicitly. The position is then moved on by
        // length.
        nativeMergeFaces(facesArray1, length, facesArray2, facesArray2Pos, indexOffset);
        ((Buffer) facesArray2).position(facesArray2.position() + length);

        return facesArray2;
    }

    /**
     * Returns the bounding box of a mesh
     * @param mesh
     * @return A float array of six bounding box values, all zero for an empty mesh
     */
    public static float[] getMeshBoundingBox(TangoMesh mesh) {
        // An empty mesh returns zeros and skips the native call.
        if (mesh.numVertices == 0) {
            return new float[] {0f, 0f, 0f, 0f, 0f, 0f};
        }
        float[] bnd = getNativeMeshBbx(mesh);

        // Only the first six values of the native result are returned.
        return new float[]{bnd[0], bnd[1], bnd[2], bnd[3], bnd[4], bnd[5]};
    }

    /**
     * Converts an array of RGB bytes to an array of RGBA bytes
     * @param rgb An array of RGB bytes
     * @param width the width of the image
     * @param height the height of the image
     * @return An array of RGBA
     */
    public static ByteBuffer convertRGBtoRGBA(ByteBuffer rgb, int width, int height) {
        // Returns null for a zero width or height, or for an empty input buffer. The output holds
        // 4 bytes per pixel; for example, 640x480 gives 1,228,800 bytes.
        if( width == 0 || height == 0 || rgb.capacity() <= 0 ) {
            return null;
        }
        ByteBuffer rgba = ByteBuffer.allocateDirect(width*height*4);
        convertNativeRGBtoRGBA(rgb, rgba, width, height);

        return rgba;
    }

    /**
     * Converts an array of RGBA bytes to an array of RGB bytes
     * @param rgba An array of RGBA bytes
     * @param width the width of the image
     * @param height the height of the image
     * @return An array of RGB bytes
     */
    public static ByteBuffer convertRGBAtoRGB(ByteBuffer rgba, int width, int height) {
        if( width == 0 || height == 0 || rgba.capacity() <= 0 ) {
            return null;
        }
        // The output holds 3 bytes per pixel; for example, 640x480 gives 921,600 bytes.
        ByteBuffer rgb = ByteBuffer.allocateDirect(width*height*3);
        convertNativeRGBAtoRGB(rgba, rgb, width, height);

        return rgb;
    }

    /**
     * Releases memory allocated by a TangoMesh (assuming it was allocated in JNI)
     * @param mesh
     */
    public static void releaseMesh(TangoMesh mesh) {
        // Only for meshes whose memory came from native code, as identified by the native handle.
        releaseTangoMesh(mesh.getNativeHandle());
    }

    // NATIVE METHODS
    private static native float[] getNativeAvgColor(TangoMesh mesh);

    private static native void nativeMergeFaces(ByteBuffer facesArray1, int length,
                                                ByteBuffer facesArray2, int facesArray2Pos, int indexOffset);

    private static native float[] getNativeMeshBbx(TangoMesh mesh);

    private static native void convertNativeRGBtoRGBA(ByteBuffer rgb, ByteBuffer rgba, int width, int height);

    private static native void convertNativeRGBAtoRGB(ByteBuffer rgba, ByteBuffer rgb, int width, int height);

    private static native int releaseTangoMesh(long nativeHandle);
}
