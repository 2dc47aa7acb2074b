package com.google.atap.tango.mesh.io.obj;

/**
 * A triangle of an OBJ file.
 */
class TangoMeshObjFace {
    /**
     * The 0-based position indices of the three vertices.
     */
    int[] vertices = new int[3];
}
