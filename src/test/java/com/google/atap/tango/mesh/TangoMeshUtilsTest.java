/*
 * Checks the static mesh helpers on small hand-built meshes: merging, bounding boxes, average
 * color, and conversion between RGB and RGBA buffers. The helper builds meshes from direct,
 * native-order buffers, and every check reads the results back out of those buffers. The merge
 * tests trace how vertex indices, colors and normals of later meshes land after earlier ones. A
 * null entry among the inputs is skipped, and merging the same inputs twice gives the same data.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class TangoMeshUtilsTest {

    /** A mesh with direct native-order buffers and RGB colors, as the library expects. */
    private static TangoMesh mesh(float[] vertices, int[] faces, byte[] rgb) {
        TangoMesh mesh = new TangoMesh();
        // Each vertex takes three floats (x, y, z) and each face three indices.
        mesh.numVertices = vertices.length / 3;
        mesh.numFaces = faces.length / 3;
        // Each float or int takes 4 bytes.
        mesh.verticesByteBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder());
        mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        mesh.vertices.put(vertices).position(0);
        mesh.facesByteBuffer = ByteBuffer.allocateDirect(faces.length * 4).order(ByteOrder.nativeOrder());
        mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        mesh.faces.put(faces).position(0);
        // Colors take one byte per channel, three per vertex.
        mesh.colors = ByteBuffer.allocateDirect(rgb.length).order(ByteOrder.nativeOrder());
        mesh.colors.put(rgb).position(0);
        mesh.numColorChannels = 3;
        mesh.hasColors = true;
        return mesh;
    }

    private static TangoMesh triangle() {
        // The triangle has three red vertices at (0,0,0), (1,0,0) and (0,1,0).
        return mesh(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[]{0, 1, 2},
                new byte[]{(byte) 255, 0, 0, (byte) 255, 0, 0, (byte) 255, 0, 0});
    }

    private static TangoMesh square() {
        // The square has four vertices, the first two blue and the last two green, and two faces
        // sharing vertices 0 and 2.
        return mesh(new float[]{-2, -1, 3, 2, -1, 3, 2, 5, -4, -2, 5, -4}, new int[]{0, 1, 2, 0, 2, 3},
                new byte[]{0, 0, (byte) 255, 0, 0, (byte) 255, 0, (byte) 255, 0, 0, (byte) 255, 0});
    }

    @Test
    public void mergeSumsCountsAndOffsetsTheSecondMeshFaces() {
        // The null entry adds nothing: 3+4 gives 7 vertices and 1+2 gives 3 faces.
        TangoMesh merged = TangoMeshUtils.mergeMeshes(new TangoMesh[]{triangle(), null, square()});

        assertEquals(7, merged.numVertices);
        assertEquals(3, merged.numFaces);
        int[] faces = new int[9];
        merged.faces.get(faces);
        // The square's indices 0,1,2 / 0,2,3 are shifted by the triangle's 3 vertices.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 3, 5, 6}, faces);
        float[] vertices = new float[21];
        merged.vertices.get(vertices);
        // Index 9 is 3*3, the x of the square's first vertex. Index 20 is the z of vertex 6, the
        // square's last.
        assertEquals(-2f, vertices[9], 0f);
        assertEquals(-4f, vertices[20], 0f);
        assertTrue(merged.hasColors);
        assertFalse(merged.hasNormals);
        // 7 vertices * 3 channels gives 21 bytes.
        assertEquals(21, merged.colors.capacity());
        // Byte 9+2 is the blue channel of vertex 3, the square's first blue vertex.
        assertEquals((byte) 255, merged.colors.get(9 + 2));
    }

    @Test
    public void mergeOfMeshesWithAndWithoutNormalsOrColorsTwice() {
        TangoMesh lit = triangle();
        // 36 bytes hold 9 floats: normal (0,0,1) for each of the triangle's vertices.
        lit.normalsByteBuffer = ByteBuffer.allocateDirect(36).order(ByteOrder.nativeOrder());
        lit.normalsByteBuffer.asFloatBuffer().put(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1});
        lit.hasNormals = true;
        TangoMesh plain = square();
        plain.colors = null;
        plain.hasColors = false;
        // The square comes first, so the triangle's data starts at vertex 4.
        TangoMesh[] meshes = {plain, lit};
        TangoMeshUtils.mergeMeshes(meshes);
        // A second merge of the same meshes gives the same data; the square's vertices keep zero
        // normals and colors, so the triangle's come after them.
        TangoMesh merged = TangoMeshUtils.mergeMeshes(meshes);
        float[] vertices = new float[21];
        merged.vertices.get(vertices);
        assertEquals(-2f, vertices[0], 0f);
        // Index 15 is vertex 5, which is the triangle's second vertex (1,0,0), so x is 1.
        assertEquals(1f, vertices[15], 0f);
        assertEquals(21, merged.normals.capacity());
        // Index 11 is the z of vertex 3, the square's last, which has no normal and stays 0. Index
        // 14 below is the z of vertex 4, the triangle's first, which is 1.
        assertEquals(0f, merged.normals.get(11), 0f);
        assertEquals(1f, merged.normals.get(14), 0f);
        // Only the triangle's 3 red vertices have colors. The square's 4 count as black, giving
        // 3/7 red.
        assertArrayEquals(new float[]{3f / 7, 0f, 0f, 1f}, TangoMeshUtils.getAverageColor(merged), 1e-6f);
    }

    @Test
    public void boundingBoxAndAverageColorOfAKnownMesh() {
        // The box is min x, y, z, then max x, y, z: x runs from -2 to 2, y from -1 to 5, z from -4
        // to 3.
        assertArrayEquals(new float[]{-2, -1, -4, 2, 5, 3},
                TangoMeshUtils.getMeshBoundingBox(square()), 0f);
        // Two blue and two green vertices: half green, half blue, opaque.
        assertArrayEquals(new float[]{0f, 0.5f, 0.5f, 1f},
                TangoMeshUtils.getAverageColor(square()), 1e-6f);
        // The merge of a red triangle and the square: 3 red, 2 green, 2 blue of 7.
        TangoMesh merged = TangoMeshUtils.mergeMeshes(new TangoMesh[]{triangle(), square()});
        assertArrayEquals(new float[]{3f / 7, 2f / 7, 2f / 7, 1f},
                TangoMeshUtils.getAverageColor(merged), 1e-6f);
        // The triangle lies inside the square's box, so the merge leaves the box the same.
        assertArrayEquals(new float[]{-2, -1, -4, 2, 5, 3},
                TangoMeshUtils.getMeshBoundingBox(merged), 0f);
    }

    @Test
    public void rgbToRgbaAndBack() {
        // These are four RGB pixels of a 2x2 image.
        byte[] rgb = {1, 2, 3, 4, 5, 6, 7, 8, 9, (byte) 200, (byte) 201, (byte) 202};
        ByteBuffer in = ByteBuffer.allocateDirect(rgb.length);
        in.put(rgb).position(0);

        ByteBuffer rgba = TangoMeshUtils.convertRGBtoRGBA(in, 2, 2);
        byte[] rgbaBytes = new byte[16];
        rgba.get(rgbaBytes);
        // Each pixel gains an alpha byte of -1, which is 255, fully opaque.
        assertArrayEquals(new byte[]{1, 2, 3, -1, 4, 5, 6, -1, 7, 8, 9, -1,
                (byte) 200, (byte) 201, (byte) 202, -1}, rgbaBytes);

        // The position is rewound because the `get` above consumed the buffer. The cast is there
        // because `position` is declared to return `Buffer`.
        ByteBuffer back = TangoMeshUtils.convertRGBAtoRGB((ByteBuffer) rgba.position(0), 2, 2);
        byte[] backBytes = new byte[12];
        back.get(backBytes);
        assertArrayEquals(rgb, backBytes);
    }
}
