package com.google.atap.tango.mesh;

/**
 * A run of contiguous faces of a TangoMesh that share one texture.
 */
public class TangoMeshFaceGroup {
    /**
     * Index of the first face of the group.
     */
    public int startFace;
    public int numFaces;
    /**
     * Index into TangoMesh.textures, or -1 for none.
     */
    public int textureId;
}
