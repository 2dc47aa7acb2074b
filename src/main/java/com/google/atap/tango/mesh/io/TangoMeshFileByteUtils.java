package com.google.atap.tango.mesh.io;

/**
 * Byte conversions for mesh files.
 */
public class TangoMeshFileByteUtils {

    /**
     * @param color A color channel from 0 to 1 (clamped)
     * @return The channel from 0 to 255, as an unsigned byte
     */
    public static byte convertFloatColorToUByte(float color) {
        float clamped = Math.max(0f, Math.min(1f, color));
        return (byte) Math.round(clamped * 255f);
    }
}
