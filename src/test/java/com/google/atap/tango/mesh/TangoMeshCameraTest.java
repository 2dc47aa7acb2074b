/*
 * Round-trips a `TangoMeshCamera` through an Android `Parcel`: fields are set, written, rewound
 * and read back through `CREATOR`, then compared one by one.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshCameraTest {

    @Test
    public void writtenAndReadThroughAParcel() {
        TangoMeshCamera camera = new TangoMeshCamera();
        camera.isOrthographic = true;
        camera.fov = 60f;
        camera.focalDistance = 2.5f;
        camera.flags = 7;
        // Indices 12 and 14 hold the x and z translation of a column-major 4x4 matrix.
        camera.viewMatrix[12] = 1f;
        camera.viewMatrix[14] = -3f;

        Parcel parcel = Parcel.obtain();
        camera.writeToParcel(parcel, 0);
        // Reading starts where writing began, so the position is rewound first.
        parcel.setDataPosition(0);
        TangoMeshCamera read = TangoMeshCamera.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(read.isOrthographic);
        assertEquals(60f, read.fov, 0f);
        assertEquals(2.5f, read.focalDistance, 0f);
        assertEquals(7, read.flags);
        assertArrayEquals(camera.viewMatrix, read.viewMatrix, 0f);
        // Index 0 was never set, so this 1 comes from the camera's initial matrix and survives the
        // trip.
        assertEquals(1f, read.viewMatrix[0], 0f);
    }
}
