/*
 * Stand-in for the native engine library mxengine-jni, which this project does not have.
 * It is no engine: it implements each native method that MatrixEngineJniLib declares, keeps
 * just enough state to let the Java side run, and writes one line to stderr for each call.
 * It makes no callbacks into Java.
 *
 * A content file in its stand-in form is one text line "width height frames". open gives a new
 * nonzero handle when that file can be read; update returns 33 (ms to the next frame) until the
 * file's frames are used up, then -1 (a count of 0 never finishes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define LOG(...) (fprintf(stderr, "mxengine: " __VA_ARGS__), fputc('\n', stderr))
#define FN(name) Java_com_syvito_android_1jni_mx_MatrixEngineJniLib_##name

struct texture {
	int type, position, id;
	struct texture *next;
};

struct content {
	int handle, width, height, frames, played;
	struct texture *textures;
	struct content *next;
};

static struct content *contents;
static int lastHandle;

static struct content *find(int handle)
{
	struct content *c;
	for (c = contents; c != NULL; c = c->next)
		if (c->handle == handle)
			return c;
	return NULL;
}

/* Reads "width height frames"; returns 0 when the file can't be read. */
static int readContent(JNIEnv *env, jstring jname, int *width, int *height, int *frames, char *name, size_t size)
{
	const char *chars;
	FILE *f;

	snprintf(name, size, "%s", "(null)");
	if (jname == NULL)
		return 0;
	chars = (*env)->GetStringUTFChars(env, jname, NULL);
	snprintf(name, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, jname, chars);
	f = fopen(name, "r");
	if (f == NULL)
		return 0;
	*width = *height = *frames = 0;
	if (fscanf(f, "%d %d %d", width, height, frames) < 2) {
		fclose(f);
		return 0;
	}
	fclose(f);
	return 1;
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject self, jstring fname, jobject view)
{
	char name[1024];
	struct content c = { 0 }, *added;

	if (!readContent(env, fname, &c.width, &c.height, &c.frames, name, sizeof name)) {
		LOG("open(%s) -> 0", name);
		return 0;
	}
	added = malloc(sizeof *added);
	*added = c;
	added->handle = ++lastHandle;
	added->next = contents;
	contents = added;
	LOG("open(%s) -> %d (%dx%d, %d frames)", name, added->handle, c.width, c.height, c.frames);
	return added->handle;
}

JNIEXPORT jboolean JNICALL FN(checkStageSize)(JNIEnv *env, jobject self, jstring fname, jintArray sizeData)
{
	char name[1024];
	int size[2], frames;

	if (!readContent(env, fname, &size[0], &size[1], &frames, name, sizeof name)) {
		LOG("checkStageSize(%s) -> false", name);
		return JNI_FALSE;
	}
	(*env)->SetIntArrayRegion(env, sizeData, 0, 2, size);
	LOG("checkStageSize(%s) -> true (%dx%d)", name, size[0], size[1]);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(prepare)(JNIEnv *env, jobject self, jint handle)
{
	LOG("prepare(%d) -> 0", handle);
	return 0;
}

JNIEXPORT jint JNICALL FN(update)(JNIEnv *env, jobject self, jint handle)
{
	struct content *c = find(handle);
	int next = -1;

	if (c != NULL && (c->frames == 0 || c->played < c->frames)) {
		c->played++;
		next = 33;
	}
	LOG("update(%d) frame %d -> %d", handle, c == NULL ? 0 : c->played, next);
	return next;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject self, jint handle)
{
	struct content **p = &contents, *c;
	struct texture *t;

	LOG("close(%d)", handle);
	while (*p != NULL && (*p)->handle != handle)
		p = &(*p)->next;
	if ((c = *p) == NULL)
		return;
	*p = c->next;
	while ((t = c->textures) != NULL) {
		c->textures = t->next;
		free(t);
	}
	free(c);
}

JNIEXPORT jint JNICALL FN(getTextureId)(JNIEnv *env, jobject self, jint handle, jint type, jint position)
{
	struct content *c = find(handle);
	struct texture *t;
	int id = 0;

	for (t = c == NULL ? NULL : c->textures; t != NULL; t = t->next)
		if (t->type == type && t->position == position)
			id = t->id;
	LOG("getTextureId(%d, %d, %d) -> %d", handle, type, position, id);
	return id;
}

JNIEXPORT void JNICALL FN(setTextureId)(JNIEnv *env, jobject self, jint handle, jint type, jint position, jint texId)
{
	struct content *c = find(handle);
	struct texture *t;

	LOG("setTextureId(%d, %d, %d, %d)", handle, type, position, texId);
	if (c == NULL)
		return;
	for (t = c->textures; t != NULL; t = t->next)
		if (t->type == type && t->position == position) {
			t->id = texId;
			return;
		}
	t = malloc(sizeof *t);
	t->type = type;
	t->position = position;
	t->id = texId;
	t->next = c->textures;
	c->textures = t;
}

JNIEXPORT void JNICALL FN(restoreTexture)(JNIEnv *env, jobject self, jint handle)
{
	LOG("restoreTexture(%d)", handle);
}

JNIEXPORT void JNICALL FN(setScalingParams)(JNIEnv *env, jobject self, jint handle, jint mode, jint width, jint height)
{
	LOG("setScalingParams(%d, %d, %d, %d)", handle, mode, width, height);
}

JNIEXPORT void JNICALL FN(setOptionInt)(JNIEnv *env, jobject self, jint handle, jint id, jint value)
{
	LOG("setOptionInt(%d, 0x%x, %d)", handle, id, value);
}

JNIEXPORT void JNICALL FN(eventKeyDown)(JNIEnv *env, jobject self, jint handle, jint keyCode, jint reserved)
{
	LOG("eventKeyDown(%d, %d, %d)", handle, keyCode, reserved);
}

JNIEXPORT void JNICALL FN(eventKeyUp)(JNIEnv *env, jobject self, jint handle, jint keyCode, jint reserved)
{
	LOG("eventKeyUp(%d, %d, %d)", handle, keyCode, reserved);
}

JNIEXPORT void JNICALL FN(eventKeyTrigger)(JNIEnv *env, jobject self, jint handle, jint keyCode, jint reserved)
{
	LOG("eventKeyTrigger(%d, %d, %d)", handle, keyCode, reserved);
}

JNIEXPORT void JNICALL FN(eventMouseMove)(JNIEnv *env, jobject self, jint handle, jint x, jint y, jint mouseID)
{
	LOG("eventMouseMove(%d, %d, %d, %d)", handle, x, y, mouseID);
}

JNIEXPORT void JNICALL FN(eventMouseDown)(JNIEnv *env, jobject self, jint handle, jint mouseID)
{
	LOG("eventMouseDown(%d, %d)", handle, mouseID);
}

JNIEXPORT void JNICALL FN(eventMouseUp)(JNIEnv *env, jobject self, jint handle, jint mouseID)
{
	LOG("eventMouseUp(%d, %d)", handle, mouseID);
}

JNIEXPORT void JNICALL FN(exEventDeviceOrientationChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat azimuth, jfloat pitch, jfloat roll)
{
	LOG("exEventDeviceOrientationChange(%d, %d, %g, %g, %g)", handle, accuracy, azimuth, pitch, roll);
}

JNIEXPORT void JNICALL FN(exEventScreenOrientationChange)(JNIEnv *env, jobject self, jint handle, jint orientation)
{
	LOG("exEventScreenOrientationChange(%d, %d)", handle, orientation);
}

JNIEXPORT void JNICALL FN(exEventAccelerometerChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat x, jfloat y, jfloat z)
{
	LOG("exEventAccelerometerChange(%d, %d, %g, %g, %g)", handle, accuracy, x, y, z);
}

JNIEXPORT void JNICALL FN(exEventMagneticFieldChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat x, jfloat y, jfloat z)
{
	LOG("exEventMagneticFieldChange(%d, %d, %g, %g, %g)", handle, accuracy, x, y, z);
}

JNIEXPORT void JNICALL FN(exEventLightChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat value)
{
	LOG("exEventLightChange(%d, %d, %g)", handle, accuracy, value);
}

JNIEXPORT void JNICALL FN(exEventProximityChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat value)
{
	LOG("exEventProximityChange(%d, %d, %g)", handle, accuracy, value);
}

JNIEXPORT void JNICALL FN(exEventTemperatureChange)(JNIEnv *env, jobject self, jint handle, jint accuracy, jfloat value)
{
	LOG("exEventTemperatureChange(%d, %d, %g)", handle, accuracy, value);
}

JNIEXPORT void JNICALL FN(exEventGesture)(JNIEnv *env, jobject self, jint handle, jint id, jfloat v1, jfloat v2, jfloat v3, jfloat v4, jfloat v5, jfloat v6)
{
	LOG("exEventGesture(%d, %d, %g, %g, %g, %g, %g, %g)", handle, id, v1, v2, v3, v4, v5, v6);
}

JNIEXPORT void JNICALL FN(httpSetConnectionStatus)(JNIEnv *env, jobject self, jint handle, jint status, jint param, jint value)
{
	LOG("httpSetConnectionStatus(%d, %d, %d, %d)", handle, status, param, value);
}

JNIEXPORT void JNICALL FN(httpSetResultStatus)(JNIEnv *env, jobject self, jint handle, jint status)
{
	LOG("httpSetResultStatus(%d, %d)", handle, status);
}
