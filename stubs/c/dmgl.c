/*
 * Stand-in for libdmgl.so, the native window, OpenGL renderer and SDL sound library behind
 * muse.jni.dmgl (DmglWindowOGL, DmglWindowDX7, DmglWindowDX8, DmglWindowDX9, DmglCanvas and
 * SDLSoundPlayer). It opens no window, draws nothing and plays nothing: build.sh generates every
 * native as doing nothing and returning 0, false or null. The functions below give the answers the
 * Java side checks before it goes on: the library version it expects, success from window creation
 * and initialisation, the size it asked for, the colour depth it asked for in full screen and the
 * screen's in a window (and before one is made), the screen's size as the largest window (both
 * asked of java.awt.Toolkit), one driver with its name, frames that begin and end, and empty key
 * and mouse button queues.
 */
#include "muse_jni_dmgl_DmglWindowOGL.h"
#include "muse_jni_dmgl_DmglWindowDX7.h"
#include "muse_jni_dmgl_DmglWindowDX8.h"
#include "muse_jni_dmgl_DmglWindowDX9.h"

#define LIBRARY_VERSION 0.3f

static jint width, height, colourDepth;
static jboolean initialized, fullscreenMode;

/* Calls a method of the default java.awt.Toolkit that returns an object. */
static jobject askToolkit(JNIEnv *env, const char *method, const char *signature)
{
	jclass toolkitClass = (*env)->FindClass(env, "java/awt/Toolkit");
	jobject toolkit = (*env)->CallStaticObjectMethod(env, toolkitClass,
		(*env)->GetStaticMethodID(env, toolkitClass, "getDefaultToolkit", "()Ljava/awt/Toolkit;"));
	return (*env)->CallObjectMethod(env, toolkit, (*env)->GetMethodID(env, toolkitClass, method, signature));
}

/* The screen's width or height (field "width" or "height" of its Dimension). */
static jint screenSize(JNIEnv *env, const char *field)
{
	jobject size = askToolkit(env, "getScreenSize", "()Ljava/awt/Dimension;");
	return size == NULL ? 0 :
		(*env)->GetIntField(env, size, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, size), field, "I"));
}

/* The screen's colour depth, the bits of a pixel of its colour model. */
static jint screenDepth(JNIEnv *env)
{
	jobject model = askToolkit(env, "getColorModel", "()Ljava/awt/image/ColorModel;");
	return model == NULL ? 0 : (*env)->CallIntMethod(env, model,
		(*env)->GetMethodID(env, (*env)->GetObjectClass(env, model), "getPixelSize", "()I"));
}

#define WINDOW_ANSWERS(C) \
JNIEXPORT jfloat JNICALL Java_muse_jni_dmgl_##C##_getLibraryVersion(JNIEnv *env, jobject self) \
{ return LIBRARY_VERSION; } \
JNIEXPORT jboolean JNICALL Java_muse_jni_dmgl_##C##_init3D(JNIEnv *env, jobject self, jobject canvas, \
	jint w, jint h, jint depth, jboolean fullscreen, jstring s1, jstring s2, jint flags) \
{ width = w; height = h; colourDepth = depth; fullscreenMode = fullscreen; initialized = JNI_TRUE; return JNI_TRUE; } \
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
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getMaximumWidth(JNIEnv *env, jobject self) \
{ return screenSize(env, "width"); } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getMaximumHeight(JNIEnv *env, jobject self) \
{ return screenSize(env, "height"); } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getCanvasWidth(JNIEnv *env, jobject self) { return width; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getCanvasHeight(JNIEnv *env, jobject self) { return height; } \
JNIEXPORT jint JNICALL Java_muse_jni_dmgl_##C##_getColourDepth(JNIEnv *env, jobject self) \
{ return initialized && fullscreenMode ? colourDepth : screenDepth(env); } \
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
