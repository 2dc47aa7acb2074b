/*
 * Holds a mesh-viewing camera (projection type, view matrix, field of view, focal distance, flags)
 * and carries it through an Android Parcel. The parceling constructor must read fields in the same
 * order writeToParcel writes them: flags, orthographic as 1 or 0, fov, focal distance, then the
 * matrix.
 */
package com.google.atap.tango.mesh;

import android.opengl.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Java data structure for camera information.
 */
public class TangoMeshCamera implements Parcelable {
    public boolean isOrthographic = false;
    public float[] viewMatrix = new float[16];
    public float fov = 45.0f;
    public float focalDistance = 5.0f;
    public int flags = 0;

    public TangoMeshCamera() {
        Matrix.setIdentityM(viewMatrix, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // this.flags is the field, not the writeToParcel parameter of the same name.
        out.writeInt(this.flags);
        out.writeInt(isOrthographic ? 1 : 0);
        out.writeFloat(fov);
        out.writeFloat(focalDistance);
        out.writeFloatArray(viewMatrix);
    }

    public static final Parcelable.Creator<TangoMeshCamera> CREATOR = new Parcelable.Creator<TangoMeshCamera>() {
        public TangoMeshCamera createFromParcel(Parcel in) {
            return new TangoMeshCamera(in);
        }

        public TangoMeshCamera[] newArray(int size) {
            return new TangoMeshCamera[size];
        }
    };

    private TangoMeshCamera(Parcel in) {
        flags = in.readInt();
        isOrthographic = in.readInt() == 1;
        fov = in.readFloat();
        focalDistance = in.readFloat();
        // Fills the existing 16-float array in place, so the parceled array must also hold 16
        // floats or the read throws.
        in.readFloatArray(viewMatrix);
    }
}
