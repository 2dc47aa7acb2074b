package com.google.atap.tango.mesh;

/**
 * A texture of a TangoMesh, referenced by the textureId of its face groups.
 */
public class TangoTexture {
}
