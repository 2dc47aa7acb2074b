/*
 * tango_java_mesh_lib: a stand-in for the Tango native mesh library, which cannot be had.
 * It implements the native methods declared in com.google.atap.tango.mesh.TangoMeshUtils,
 * working in place on the direct, native-order buffers of a TangoMesh:
 *   getNativeAvgColor       RGBA average (0..1) of the per-vertex unsigned byte colors
 *   nativeMergeFaces        copies face indices, adding an index offset
 *   getNativeMeshBbx        bounding box {minX, minY, minZ, maxX, maxY, maxZ} of the vertices
 *   convertNativeRGBtoRGBA  RGB bytes to RGBA bytes (alpha 255), and back
 *   releaseTangoMesh        frees the native storage a mesh handle points to
 */
#include <jni.h>
#include <float.h>
#include <stdint.h>
#include <stdlib.h>

#define CLASS_MESH "com/google/atap/tango/mesh/TangoMesh"

static void *directBytes(JNIEnv *env, jobject buffer) {
    return (*env)->GetDirectBufferAddress(env, buffer);
}

static jint intField(JNIEnv *env, jobject mesh, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, mesh);
    return (*env)->GetIntField(env, mesh, (*env)->GetFieldID(env, cls, name, "I"));
}

static jobject byteBufferField(JNIEnv *env, jobject mesh, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, mesh);
    return (*env)->GetObjectField(env, mesh,
            (*env)->GetFieldID(env, cls, name, "Ljava/nio/ByteBuffer;"));
}

static jfloatArray newFloatArray(JNIEnv *env, const jfloat *values, jsize n) {
    jfloatArray result = (*env)->NewFloatArray(env, n);
    if (result != NULL) {
        (*env)->SetFloatArrayRegion(env, result, 0, n, values);
    }
    return result;
}

JNIEXPORT jfloatArray JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_getNativeAvgColor(JNIEnv *env, jclass clazz,
                                                                  jobject mesh) {
    jint numVertices = intField(env, mesh, "numVertices");
    jint channels = intField(env, mesh, "numColorChannels");
    const uint8_t *colors = directBytes(env, byteBufferField(env, mesh, "colors"));
    double sum[4] = {0, 0, 0, 0};
    for (jint v = 0; v < numVertices; v++) {
        for (jint c = 0; c < channels; c++) {
            sum[c] += colors[(jlong) v * channels + c];
        }
    }
    jfloat avg[4] = {0, 0, 0, 1};
    if (numVertices > 0) {
        for (jint c = 0; c < channels; c++) {
            avg[c] = (jfloat) (sum[c] / numVertices / 255.0);
        }
        if (channels < 3) {
            /* Grey (and grey + alpha) colors: the grey level stands for red, green and blue. */
            if (channels == 2) {
                avg[3] = avg[1];
            }
            avg[1] = avg[2] = avg[0];
        }
    }
    return newFloatArray(env, avg, 4);
}

JNIEXPORT void JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_nativeMergeFaces(JNIEnv *env, jclass clazz,
                                                                 jobject facesArray1, jint length,
                                                                 jobject facesArray2,
                                                                 jint facesArray2Pos, jint indexOffset) {
    /* length and facesArray2Pos count ints, not bytes. */
    const jint *src = directBytes(env, facesArray1);
    jint *dst = directBytes(env, facesArray2);
    for (jint i = 0; i < length; i++) {
        dst[facesArray2Pos + i] = src[i] + indexOffset;
    }
}

JNIEXPORT jfloatArray JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_getNativeMeshBbx(JNIEnv *env, jclass clazz,
                                                                 jobject mesh) {
    jint numVertices = intField(env, mesh, "numVertices");
    const jfloat *vertices = directBytes(env, byteBufferField(env, mesh, "verticesByteBuffer"));
    jfloat box[6] = {0, 0, 0, 0, 0, 0};
    if (numVertices > 0) {
        for (int k = 0; k < 3; k++) {
            box[k] = FLT_MAX;
            box[k + 3] = -FLT_MAX;
        }
        for (jint v = 0; v < numVertices; v++) {
            for (int k = 0; k < 3; k++) {
                jfloat value = vertices[(jlong) v * 3 + k];
                if (value < box[k]) {
                    box[k] = value;
                }
                if (value > box[k + 3]) {
                    box[k + 3] = value;
                }
            }
        }
    }
    return newFloatArray(env, box, 6);
}

/* Copies width * height pixels from in (inChannels bytes each) to out (outChannels bytes each);
 * channels out has beyond in's are set to 255 (opaque alpha). */
static void convertPixels(JNIEnv *env, jobject in, int inChannels, jobject out, int outChannels,
                          jint width, jint height) {
    const uint8_t *src = directBytes(env, in);
    uint8_t *dst = directBytes(env, out);
    jlong pixels = (jlong) width * height;
    for (jlong p = 0; p < pixels; p++) {
        for (int c = 0; c < outChannels; c++) {
            dst[p * outChannels + c] = c < inChannels ? src[p * inChannels + c] : 255;
        }
    }
}

JNIEXPORT void JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_convertNativeRGBtoRGBA(JNIEnv *env, jclass clazz,
                                                                       jobject rgb, jobject rgba,
                                                                       jint width, jint height) {
    convertPixels(env, rgb, 3, rgba, 4, width, height);
}

JNIEXPORT void JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_convertNativeRGBAtoRGB(JNIEnv *env, jclass clazz,
                                                                       jobject rgba, jobject rgb,
                                                                       jint width, jint height) {
    convertPixels(env, rgba, 4, rgb, 3, width, height);
}

/* A non-zero handle is the address of the single malloc'd block that holds a natively built
 * mesh's storage (its direct buffers view into it). Returns 0 when freed, -1 for handle 0
 * (a mesh built in Java, which owns no native memory). */
JNIEXPORT jint JNICALL
Java_com_google_atap_tango_mesh_TangoMeshUtils_releaseTangoMesh(JNIEnv *env, jclass clazz,
                                                                 jlong nativeHandle) {
    if (nativeHandle == 0) {
        return -1;
    }
    free((void *) (intptr_t) nativeHandle);
    return 0;
}
