/*
 * Builds a `TangoMesh` through `TangoMeshObj` as an OBJ reader would, adding vertices, colors,
 * faces, face groups and textures one by one. `setFaceGroups` then fills in the groups, and
 * `getMesh` returns the result. Textures are kept only when a face group can take them. The first
 * face, added before any group, forms a group of its own with no texture. Colors given as floats
 * in 0..1 come out as bytes.
 */
package com.google.atap.tango.mesh.io.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshFaceGroup;
import com.google.atap.tango.mesh.TangoTexture;

import org.junit.Test;

public class TangoMeshObjTest {

    /**
     * Only the vertex indices are set.
     */
    private static TangoMeshObjFace face(int a, int b, int c) {
        TangoMeshObjFace face = new TangoMeshObjFace();
        face.vertices = new int[]{a, b, c};
        return face;
    }

    @Test
    public void buildsFacesFaceGroupsAndTextures() {
        TangoMeshObj obj = new TangoMeshObj(new TangoMesh());
        // 4 and 3 are the numbers of vertices and faces this test adds.
        obj.setDimensions(4, 3);
        obj.addTexture(new TangoTexture()); // no face group yet: ignored
        for (int i = 0; i < 4; i++) {
            obj.addVertex(new float[]{i, 0, 0});
            obj.addColor(new float[]{1f, 0.5f, 0f});
        }
        obj.addFace(face(0, 1, 2)); // opens an implicit group without texture
        // The second group runs from the next face, face 1, for two faces.
        obj.addFaceGroup(0);
        obj.addFace(face(0, 2, 3));
        obj.addFace(face(1, 2, 3));
        TangoTexture texture0 = new TangoTexture();
        TangoTexture texture1 = new TangoTexture();
        obj.addTexture(texture0);
        obj.addTexture(texture1);
        obj.addTexture(new TangoTexture()); // every group has one: ignored
        obj.setFaceGroups();
        TangoMesh mesh = obj.getMesh();

        TangoMeshFaceGroup[] groups = mesh.faceGroups;
        assertEquals(2, groups.length);
        // The group start, face count and texture id of each group are compared. -1 means no
        // texture.
        assertArrayEquals(new int[]{0, 1, -1},
                new int[]{groups[0].startFace, groups[0].numFaces, groups[0].textureId});
        assertArrayEquals(new int[]{1, 2, 0},
                new int[]{groups[1].startFace, groups[1].numFaces, groups[1].textureId});
        assertTrue(mesh.hasTextures);
        assertEquals(2, mesh.textures.length);
        assertSame(texture0, mesh.textures[0]);
        assertSame(texture1, mesh.textures[1]);

        int[] faces = new int[9];
        // The face buffer is rewound before it is read.
        mesh.faces.position(0);
        mesh.faces.get(faces);
        assertArrayEquals(new int[]{0, 1, 2, 0, 2, 3, 1, 2, 3}, faces);
        assertEquals(3, mesh.numColorChannels);
        // The color (1, 0.5, 0) on vertex 3 becomes 255, 128 and 0 at bytes 9 to 11, since 0.5*255
        // = 127.5 comes out as 128.
        assertArrayEquals(new byte[]{(byte) 255, (byte) 128, 0},
                new byte[]{mesh.colors.get(9), mesh.colors.get(10), mesh.colors.get(11)});
        // Index 9 is the x of vertex 3, which was added as 3.
        assertEquals(3f, mesh.vertices.get(9), 0f);
        // No normals were added, so the mesh has none.
        assertNull(mesh.normals);
    }
}
