/*
 * Stand-in for libutility.so, the library behind muse.jni.utility.Utility: the timer (in
 * milliseconds, one tick a millisecond), saving an image held as 0xAARRGGBB ints (top row first) as
 * a JPEG or PNG file, and reading the width and height of a JPEG or PNG file, with libjpeg and
 * libpng.
 */
#include <setjmp.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/time.h>
#include <jpeglib.h>
#include <png.h>
#include "muse_jni_utility_Utility.h"

#define JPEG_QUALITY 90

JNIEXPORT jlong JNICALL Java_muse_jni_utility_Utility_natGetTimerResolution(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jlong JNICALL Java_muse_jni_utility_Utility_natGetTime(JNIEnv *env, jclass cls)
{
	struct timeval now;
	gettimeofday(&now, NULL);
	return (jlong) now.tv_sec * 1000 + now.tv_usec / 1000;
}

/* The pixels as RGB bytes, or NULL when the buffer is short or memory runs out. */
static unsigned char *rgbPixels(JNIEnv *env, jint width, jint height, jintArray buffer)
{
	jsize count = (jsize) width * height, i;
	unsigned char *rgb;
	jint *argb;
	if (buffer == NULL || width <= 0 || height <= 0 || (*env)->GetArrayLength(env, buffer) < count)
		return NULL;
	rgb = malloc((size_t) count * 3);
	argb = rgb == NULL ? NULL : (*env)->GetIntArrayElements(env, buffer, NULL);
	if (argb == NULL) {
		free(rgb);
		return NULL;
	}
	for (i = 0; i < count; i++) {
		rgb[i * 3] = (unsigned char) (argb[i] >> 16);
		rgb[i * 3 + 1] = (unsigned char) (argb[i] >> 8);
		rgb[i * 3 + 2] = (unsigned char) argb[i];
	}
	(*env)->ReleaseIntArrayElements(env, buffer, argb, JNI_ABORT);
	return rgb;
}

struct jpegError {
	struct jpeg_error_mgr manager;
	jmp_buf exit;
};

static void jpegErrorExit(j_common_ptr info)
{
	longjmp(((struct jpegError *) info->err)->exit, 1);
}

JNIEXPORT void JNICALL Java_muse_jni_utility_Utility_saveImageJPG(JNIEnv *env, jclass cls,
	jint width, jint height, jstring filename, jintArray buffer)
{
	struct jpeg_compress_struct jpeg;
	struct jpegError error;
	unsigned char *volatile rgb = rgbPixels(env, width, height, buffer);
	const char *name = filename == NULL ? NULL : (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *volatile out = rgb == NULL || name == NULL ? NULL : fopen(name, "wb");
	if (out != NULL) {
		jpeg.err = jpeg_std_error(&error.manager);
		error.manager.error_exit = jpegErrorExit;
		jpeg_create_compress(&jpeg);
		if (setjmp(error.exit) == 0) {
			JSAMPROW row;
			jpeg_stdio_dest(&jpeg, out);
			jpeg.image_width = (JDIMENSION) width;
			jpeg.image_height = (JDIMENSION) height;
			jpeg.input_components = 3;
			jpeg.in_color_space = JCS_RGB;
			jpeg_set_defaults(&jpeg);
			jpeg_set_quality(&jpeg, JPEG_QUALITY, TRUE);
			jpeg_start_compress(&jpeg, TRUE);
			while (jpeg.next_scanline < jpeg.image_height) {
				row = rgb + (size_t) jpeg.next_scanline * width * 3;
				jpeg_write_scanlines(&jpeg, &row, 1);
			}
			jpeg_finish_compress(&jpeg);
		}
		jpeg_destroy_compress(&jpeg);
		fclose(out);
	}
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, filename, name);
	free(rgb);
}

JNIEXPORT void JNICALL Java_muse_jni_utility_Utility_saveImagePNG(JNIEnv *env, jclass cls,
	jint width, jint height, jstring filename, jintArray buffer)
{
	png_image image = { 0 };
	unsigned char *rgb = rgbPixels(env, width, height, buffer);
	const char *name = filename == NULL ? NULL : (*env)->GetStringUTFChars(env, filename, NULL);
	if (rgb != NULL && name != NULL) {
		image.version = PNG_IMAGE_VERSION;
		image.width = (png_uint_32) width;
		image.height = (png_uint_32) height;
		image.format = PNG_FORMAT_RGB;
		png_image_write_to_file(&image, name, 0, rgb, 0, NULL);
	}
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, filename, name);
	free(rgb);
}

/* Stores width and height into imgSize[0] and imgSize[1]. */
static jboolean storeSize(JNIEnv *env, jintArray imgSize, unsigned long width, unsigned long height)
{
	jint size[2];
	if (imgSize == NULL || (*env)->GetArrayLength(env, imgSize) < 2)
		return JNI_FALSE;
	size[0] = (jint) width;
	size[1] = (jint) height;
	(*env)->SetIntArrayRegion(env, imgSize, 0, 2, size);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_muse_jni_utility_Utility_getImageSizeJPG(JNIEnv *env, jclass cls,
	jstring filename, jintArray imgSize)
{
	struct jpeg_decompress_struct jpeg;
	struct jpegError error;
	volatile jboolean read = JNI_FALSE;
	volatile unsigned long width = 0, height = 0;
	const char *name = filename == NULL ? NULL : (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *volatile in = name == NULL ? NULL : fopen(name, "rb");
	if (in != NULL) {
		jpeg.err = jpeg_std_error(&error.manager);
		error.manager.error_exit = jpegErrorExit;
		jpeg_create_decompress(&jpeg);
		if (setjmp(error.exit) == 0) {
			jpeg_stdio_src(&jpeg, in);
			read = jpeg_read_header(&jpeg, TRUE) == JPEG_HEADER_OK;
			width = jpeg.image_width;
			height = jpeg.image_height;
		}
		jpeg_destroy_decompress(&jpeg);
		fclose(in);
	}
	if (name != NULL)
		(*env)->ReleaseStringUTFChars(env, filename, name);
	return read && storeSize(env, imgSize, width, height);
}

JNIEXPORT jboolean JNICALL Java_muse_jni_utility_Utility_getImageSizePNG(JNIEnv *env, jclass cls,
	jstring filename, jintArray imgSize)
{
	png_image image = { 0 };
	jboolean read = JNI_FALSE;
	const char *name = filename == NULL ? NULL : (*env)->GetStringUTFChars(env, filename, NULL);
	if (name != NULL) {
		image.version = PNG_IMAGE_VERSION;
		read = png_image_begin_read_from_file(&image, name) != 0;
		png_image_free(&image);
		(*env)->ReleaseStringUTFChars(env, filename, name);
	}
	return read && storeSize(env, imgSize, image.width, image.height);
}
