/*
 * Stand-in for the Oculus Quest: its VR runtime (VrApi) behind the app's native library
 * liboculusquest, with the headset and one controller. It exports each native method that
 * OculusQuestJNI declares. The headset renders while the app is resumed and has a window:
 * appThreadRender calls back OculusQuestJNI.renderStatic(eye) for eyes 0 and 1, and the
 * compositor takes a frame every 1/72 s. The head sits at the origin of the tracking space and
 * looks down -Z; the controller is held in the right hand, pointing down -Z until aimed. The
 * buttons and the aim are the controller's, set by whoever holds it through QuestController.press
 * and QuestController.aim (the host's side of the device).
 */
#include <jni.h>
#include <math.h>
#include <string.h>
#include <time.h>

#define EYE_WIDTH 1216
#define EYE_HEIGHT 1344
#define HALF_FOV_DEGREES 45.0
#define NEAR 0.1f
#define IPD 0.064f
#define FRAME_NANOS (1000000000LL / 72)
#define BUTTONS 7

static volatile int resumed, hasWindow;
static volatile jboolean buttons[BUTTONS];
static volatile float vibration;
static long long nextFrame;
static float head[16];			/* head view: the tracking space as seen from the head */
static const float hand[3] = { 0.2f, -0.3f, -0.3f };	/* controller position in the tracking space */
static volatile float handQuat[4] = { 0, 0, 0, 1 };	/* controller orientation x, y, z, w */
static float transforms[89];

static long long now(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000000000LL + t.tv_nsec;
}

static void identity(float *m) {
	memset(m, 0, 16 * sizeof(float));
	m[0] = m[5] = m[10] = m[15] = 1;
}

/* column-major dest = a * b */
static void multiply(float *dest, const float *a, const float *b) {
	float t[16];
	for (int c = 0; c < 4; c++)
		for (int r = 0; r < 4; r++)
			t[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
	memcpy(dest, t, sizeof(t));
}

/* projection of a symmetric field of view, far plane at infinity */
static void projection(float *m) {
	float f = (float) (1 / tan(HALF_FOV_DEGREES * M_PI / 180));
	memset(m, 0, 16 * sizeof(float));
	m[0] = f;
	m[5] = f;
	m[10] = -1;
	m[11] = -1;
	m[14] = -2 * NEAR;
}

/* transforms: per eye the projection at eye*32 and the eye view at eye*32+16, then the
   controller's matrix at 64, its quaternion at 80, position at 84, touchpad x, y at 87 */
static void track(void) {
	for (int eye = 0; eye < 2; eye++) {
		float offset[16];
		identity(offset);
		offset[12] = eye == 0 ? IPD / 2 : -IPD / 2;	/* the left eye sees the world shifted right */
		projection(transforms + eye * 32);
		multiply(transforms + eye * 32 + 16, offset, head);
	}
	float x = handQuat[0], y = handQuat[1], z = handQuat[2], w = handQuat[3];
	float *m = transforms + 64;
	identity(m);
	m[0] = 1 - 2 * (y * y + z * z); m[4] = 2 * (x * y - z * w);     m[8] = 2 * (x * z + y * w);
	m[1] = 2 * (x * y + z * w);     m[5] = 1 - 2 * (x * x + z * z); m[9] = 2 * (y * z - x * w);
	m[2] = 2 * (x * z - y * w);     m[6] = 2 * (y * z + x * w);     m[10] = 1 - 2 * (x * x + y * y);
	m[12] = hand[0]; m[13] = hand[1]; m[14] = hand[2];
	memcpy(transforms + 80, (const float *) handQuat, sizeof(handQuat));
	memcpy(transforms + 84, hand, sizeof(hand));
	transforms[87] = transforms[88] = 0;
}

#define JNI(name) Java_com_brivorio_android_lepton_OculusQuestJNI_##name

JNIEXPORT void JNICALL JNI(vibrate)(JNIEnv *env, jclass cls, jfloat value) {
	vibration = value;
}

JNIEXPORT jlong JNICALL JNI(onCreate)(JNIEnv *env, jobject obj, jobject activity) {
	resumed = hasWindow = 0;
	identity(head);
	track();
	return 1;
}

JNIEXPORT void JNICALL JNI(appThreadInit)(JNIEnv *env, jobject obj) {
	nextFrame = now();
}

JNIEXPORT void JNICALL JNI(appThreadPrepare)(JNIEnv *env, jobject obj) {
	track();
}

JNIEXPORT void JNICALL JNI(appThreadRender)(JNIEnv *env, jobject obj) {
	if (!resumed || !hasWindow) return;	/* not in VR mode: nothing is shown */
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID render = (*env)->GetStaticMethodID(env, cls, "renderStatic", "(I)V");
	for (int eye = 0; eye < 2 && !(*env)->ExceptionCheck(env); eye++)
		(*env)->CallStaticVoidMethod(env, cls, render, eye);
}

/* the compositor takes one frame per display refresh */
JNIEXPORT void JNICALL JNI(appThreadSubmit)(JNIEnv *env, jobject obj) {
	nextFrame += FRAME_NANOS;
	long long wait = nextFrame - now();
	if (wait < 0) nextFrame = now();
	else {
		struct timespec t = { wait / 1000000000LL, wait % 1000000000LL };
		nanosleep(&t, NULL);
	}
}

JNIEXPORT void JNICALL JNI(onPause)(JNIEnv *env, jobject obj) {
	resumed = 0;
}

JNIEXPORT void JNICALL JNI(onResume)(JNIEnv *env, jobject obj) {
	resumed = 1;
}

JNIEXPORT jlong JNICALL JNI(onSurfaceCreated)(JNIEnv *env, jobject obj, jobject surface) {
	hasWindow = 1;
	return 0;
}

JNIEXPORT jlong JNICALL JNI(onSurfaceChanged)(JNIEnv *env, jobject obj, jobject surface) {
	hasWindow = 1;
	return 0;
}

JNIEXPORT jlong JNICALL JNI(onSurfaceDestroyed)(JNIEnv *env, jobject obj, jobject surface) {
	hasWindow = 0;
	return 0;
}

JNIEXPORT void JNICALL JNI(onDestroy)(JNIEnv *env, jobject obj) {
	resumed = hasWindow = 0;
}

JNIEXPORT void JNICALL JNI(getTransforms)(JNIEnv *env, jobject obj, jfloatArray v) {
	(*env)->SetFloatArrayRegion(env, v, 0, 89, transforms);
}

JNIEXPORT jint JNICALL JNI(getFramebufferWidth)(JNIEnv *env, jobject obj) {
	return EYE_WIDTH;
}

JNIEXPORT jint JNICALL JNI(getFramebufferHeight)(JNIEnv *env, jobject obj) {
	return EYE_HEIGHT;
}

/* the buttons' states; returns how many are held */
JNIEXPORT jint JNICALL JNI(getButtonsState)(JNIEnv *env, jobject obj, jbooleanArray v) {
	jboolean b[BUTTONS];
	int held = 0;
	for (int i = 0; i < BUTTONS; i++) held += (b[i] = buttons[i]) != 0;
	(*env)->SetBooleanArrayRegion(env, v, 0, BUTTONS, b);
	return held;
}

/* the hand on the controller: 0 trigger, 1 app, 2 home, 3 touchpad touched, 4 controller 0
   in use (else 1), 5 A, 6 B */
JNIEXPORT void JNICALL Java_com_brivorio_android_lepton_host_QuestController_press(JNIEnv *env, jclass cls, jbooleanArray v) {
	jboolean b[BUTTONS];
	(*env)->GetBooleanArrayRegion(env, v, 0, BUTTONS, b);
	for (int i = 0; i < BUTTONS; i++) buttons[i] = b[i];
}

/* the hand aims the controller where a head turned by LeptonHost's look with the same yaw and
   pitch degrees looks: its orientation is the inverse of that head view, rotate(yaw, y) *
   rotate(pitch, x) */
JNIEXPORT void JNICALL Java_com_brivorio_android_lepton_host_QuestController_aim(JNIEnv *env, jclass cls, jfloat yaw, jfloat pitch) {
	float sy = (float) sin(yaw * M_PI / 360), cy = (float) cos(yaw * M_PI / 360);
	float sp = (float) sin(pitch * M_PI / 360), cp = (float) cos(pitch * M_PI / 360);
	handQuat[0] = -sp * cy;
	handQuat[1] = -cp * sy;
	handQuat[2] = sp * sy;
	handQuat[3] = cp * cy;
}
