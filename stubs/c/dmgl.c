/*
 * Stand-in for libdmgl.so, the native window, OpenGL renderer and SDL sound library behind
 * muse.jni.dmgl (DmglWindowOGL, DmglWindowDX7, DmglWindowDX8, DmglWindowDX9, DmglCanvas and
 * SDLSoundPlayer). It opens no window, draws nothing and plays nothing: build.sh generates every
 * native as doing nothing and returning 0, false or null. The functions below give the answers the
 * Java side checks before it goes on: the library version it expects, success from window creation
 * and initialisation, the size and colour depth it asked for, one driver with its name, frames
 * that begin and end, and empty key and mouse button queues.
 */
#include "muse_jni_dmgl_DmglWindowOGL.h"
#include "muse_jni_dmgl_DmglWindowDX7.h"
#include "muse_jni_dmgl_DmglWindowDX8.h"
#include "muse_jni_dmgl_DmglWindowDX9.h"

#define LIBRARY_VERSION 0.3f

static jint width, height, colourDepth;
static jboolean initialized;

#define WINDOW_ANSWERS(C) \
JNIEXPORT jfloat JNICALL Java_muse_jni_dmgl_##C##_getLibraryVersion(JNIEnv *env, jobject self) \
{ return LIBRARY_VERSION; } \
JNIEXPORT jboolean JNICALL Java_muse_jni_dmgl_##C##_init3D(JNIEnv *env, jobject self, jobject canvas, \
	jint w, jint h, jint depth, jboolean fullscreen, jstring s1, jstring s2, jint flags) \
{ width = w; height = h; colourDepth = depth; initialized = JNI_TRUE; return JNI_TRUE; } \
JNIEXPORT jboolean JNICALL Java_muse_jni_dmgl_##C##_isInitialized(JNIEnv *env, jobject self) \
{ return initialized; } \
JNIEXPORT void JNICALL Java_muse_jni_dmgl_##C##_deleteContext(JNIEnv *env, jobject self) \
{ initialized = JNI_FALSE; } \
JNIEXPORT void JNICALL Java_muse_jni_dmgl_##C##_setSize(JNIEnv *env, jobject self, jint w, jint h) \
{ width = w; height = h; } \
JNIEXPORT void JNICALL Java_muse_jni_dmgl_##C##_setBounds(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) \
{ width = w; height = h; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getWindowWidth(JNIEnv *env, jobject self) { return width; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getWindowHeight(JNIEnv *env, jobject self) { return height; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getCanvasWidth(JNIEnv *env, jobject self) { return width; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getCanvasHeight(JNIEnv *env, jobject self) { return height; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getColourDepth(JNIEnv *env, jobject self) { return colourDepth; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getDriverCount(JNIEnv *env, jobject self) { return 1; } \
JNIEXPORT jstring JNICALL Java_muse_jni_dmgl_##C##_getDriverName(JNIEnv *env, jobject self, jint index) \
{ return index == 0 ? (*env)->NewStringUTF(env, "OpenGL") : NULL; } \
JNIEXPORT jboolean JNICALL Java_muse_jni_dmgl_##C##_beginFrame(JNIEnv *env, jobject self) { return initialized; } \
JNIEXPORT jboolean JNICALL Java_muse_jni_dmgl_##C##_endFrame(JNIEnv *env, jobject self) { return initialized; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getKey(JNIEnv *env, jobject self) { return -1; } \
JNIEXPORT jlong JNICALL Java_muse_jni_dmgl_##C##_getMouseButtonKey(JNIEnv *env, jobject self) { return -1; }

WINDOW_ANSWERS(DmglWindowOGL)
WINDOW_ANSWERS(DmglWindowDX7)
WINDOW_ANSWERS(DmglWindowDX8)
WINDOW_ANSWERS(DmglWindowDX9)
