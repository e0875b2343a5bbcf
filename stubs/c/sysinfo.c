/*
 * Stand-in for libSysInfo.so, the system information library behind muse.jni.systeminfo.SystemInfo.
 * What Linux knows is answered for real: the CPU from /proc/cpuinfo, the memory and swap, the
 * mounted drives and their space (statvfs) and the kernel version (uname). What only Windows has
 * (its folders, the registry, DirectX, shader versions, video memory, CD-ROM names and graphics
 * modes) is left to the natives that build.sh generates, which return 0, false or null.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/sysinfo.h>
#include <sys/utsname.h>
#include <unistd.h>
#include "muse_jni_systeminfo_SystemInfo.h"

#define MB (1024.0 * 1024.0)

/* Copies the value of the first /proc/cpuinfo line whose key is one of the given keys. */
static int cpuinfo(char *value, size_t size, const char *key, const char *otherKey)
{
	char line[4096];
	int found = 0;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (f == NULL)
		return 0;
	while (!found && fgets(line, sizeof line, f) != NULL) {
		char *colon = strchr(line, ':');
		char *end;
		size_t n;
		if (colon == NULL)
			continue;
		for (end = colon; end > line && (end[-1] == ' ' || end[-1] == '\t'); end--)
			;
		n = (size_t) (end - line);
		if ((strlen(key) == n && strncmp(line, key, n) == 0)
				|| (otherKey != NULL && strlen(otherKey) == n && strncmp(line, otherKey, n) == 0)) {
			char *v = colon + 1;
			while (*v == ' ' || *v == '\t')
				v++;
			v[strcspn(v, "\n")] = '\0';
			snprintf(value, size, "%s", v);
			found = 1;
		}
	}
	fclose(f);
	return found;
}

static jint cpuinfoNumber(const char *key, const char *otherKey)
{
	char value[256];
	return cpuinfo(value, sizeof value, key, otherKey) ? (jint) strtol(value, NULL, 0) : 0;
}

JNIEXPORT jstring JNICALL Java_muse_jni_systeminfo_SystemInfo_GetCpuVendor(JNIEnv *env, jobject self)
{
	char value[256] = "";
	cpuinfo(value, sizeof value, "vendor_id", "CPU implementer");
	return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_muse_jni_systeminfo_SystemInfo_GetCpuName(JNIEnv *env, jobject self)
{
	char value[256] = "";
	struct utsname u;
	if (!cpuinfo(value, sizeof value, "model name", "Processor") && uname(&u) == 0)
		snprintf(value, sizeof value, "%s", u.machine);
	return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_natGetCpuFamily(JNIEnv *env, jobject self)
{
	return cpuinfoNumber("cpu family", "CPU architecture");
}

JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_natGetCpuModel(JNIEnv *env, jobject self)
{
	return cpuinfoNumber("model", "CPU part");
}

JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_natGetCpuStepping(JNIEnv *env, jobject self)
{
	return cpuinfoNumber("stepping", "CPU revision");
}

/* In MHz; where /proc/cpuinfo has no speed, the highest frequency cpufreq reports (in kHz). */
JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_GetCpuSpeed(JNIEnv *env, jobject self)
{
	char value[256];
	long khz = 0;
	FILE *f;
	if (cpuinfo(value, sizeof value, "cpu MHz", NULL))
		return (jint) atof(value);
	f = fopen("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
	if (f != NULL) {
		if (fscanf(f, "%ld", &khz) != 1)
			khz = 0;
		fclose(f);
	}
	return (jint) (khz / 1000);
}

JNIEXPORT jboolean JNICALL Java_muse_jni_systeminfo_SystemInfo_HasMMX(JNIEnv *env, jobject self)
{
	char flags[4096];
	if (!cpuinfo(flags, sizeof flags - 1, "flags", NULL))
		return JNI_FALSE;
	strcat(flags, " ");
	return strstr(flags, " mmx ") != NULL || strncmp(flags, "mmx ", 4) == 0;
}

/* In MB */
JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_GetPhysicalMemory(JNIEnv *env, jobject self)
{
	return (jint) ((double) sysconf(_SC_PHYS_PAGES) * sysconf(_SC_PAGESIZE) / MB);
}

/* Free swap, in MB */
JNIEXPORT jint JNICALL Java_muse_jni_systeminfo_SystemInfo_GetAvailablePageFileSize(JNIEnv *env, jobject self)
{
	struct sysinfo s;
	return sysinfo(&s) == 0 ? (jint) ((double) s.freeswap * s.mem_unit / MB) : 0;
}

JNIEXPORT jstring JNICALL Java_muse_jni_systeminfo_SystemInfo_GetOSVersion(JNIEnv *env, jobject self)
{
	struct utsname u;
	return uname(&u) == 0 ? (*env)->NewStringUTF(env, u.release) : NULL;
}

/* The root and every other folder mounted from a block device, each once. */
JNIEXPORT jobjectArray JNICALL Java_muse_jni_systeminfo_SystemInfo_GetHarddrives(JNIEnv *env, jobject self)
{
	char names[64][256];
	int count = 1, i;
	char device[512], dir[256];
	jobjectArray drives;
	FILE *f = fopen("/proc/mounts", "r");
	strcpy(names[0], "/");
	while (f != NULL && count < 64 && fscanf(f, "%511s %255s %*[^\n]", device, dir) == 2) {
		struct stat st;
		int known = 0;
		if (strncmp(device, "/dev/", 5) != 0 || stat(dir, &st) != 0 || !S_ISDIR(st.st_mode))
			continue;
		for (i = 0; i < count; i++)
			known |= strcmp(names[i], dir) == 0;
		if (!known)
			strcpy(names[count++], dir);
	}
	if (f != NULL)
		fclose(f);
	drives = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; drives != NULL && i < count; i++)
		(*env)->SetObjectArrayElement(env, drives, i, (*env)->NewStringUTF(env, names[i]));
	return drives;
}

/* In MB; 0 for a drive that can't be read. */
static jfloat driveSpace(JNIEnv *env, jstring drive, int available)
{
	struct statvfs s;
	const char *path;
	int ok;
	if (drive == NULL)
		return 0;
	path = (*env)->GetStringUTFChars(env, drive, NULL);
	ok = path != NULL && statvfs(path, &s) == 0;
	if (path != NULL)
		(*env)->ReleaseStringUTFChars(env, drive, path);
	if (!ok)
		return 0;
	return (jfloat) ((double) (available ? s.f_bavail : s.f_blocks) * s.f_frsize / MB);
}

JNIEXPORT jfloat JNICALL Java_muse_jni_systeminfo_SystemInfo_GetAvailableDriveSpace(JNIEnv *env, jobject self, jstring drive)
{
	return driveSpace(env, drive, 1);
}

JNIEXPORT jfloat JNICALL Java_muse_jni_systeminfo_SystemInfo_GetTotalDriveSpace(JNIEnv *env, jobject self, jstring drive)
{
	return driveSpace(env, drive, 0);
}
