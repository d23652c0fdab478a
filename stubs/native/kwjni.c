/*
 * Stand-in for libkwjni.so, the JNI face of the P2P download engine: every qnet_* native of
 * com.solletia.player.util.DownloadTaskManager forwards, arguments unchanged, to the static method
 * of the same name (without "qnet_") in the Java class p2pengine.P2pEngine, which does the work.
 */
#include <jni.h>

#define ENGINE "p2pengine/P2pEngine"
#define QNET(name) JNICALL Java_com_solletia_player_util_DownloadTaskManager_qnet_1##name
#define INFO "Lcom/solletia/player/util/NetTaskInfo;"

/* The engine's method; NULL (with the Java exception pending) when it is missing. */
static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
	*cls = (*env)->FindClass(env, ENGINE);
	return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, sig);
}

/* A call with one or two object arguments answering an int; b goes unread when it takes one. */
static jint callInt(JNIEnv *env, const char *name, const char *sig, jobject a, jobject b)
{
	jclass cls;
	jmethodID m = find(env, &cls, name, sig);
	return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, a, b);
}

static jint callFlag(JNIEnv *env, const char *name, jboolean open)
{
	jclass cls;
	jmethodID m = find(env, &cls, name, "(Z)I");
	return m == NULL ? -1 : (*env)->CallStaticIntMethod(env, cls, m, open);
}

JNIEXPORT jint QNET(init)(JNIEnv *env, jclass c, jstring root)
{
	return callInt(env, "init", "(Ljava/lang/String;)I", root, NULL);
}

JNIEXPORT void QNET(uninit)(JNIEnv *env, jclass c)
{
	jclass cls;
	jmethodID m = find(env, &cls, "uninit", "()V");
	if (m != NULL)
		(*env)->CallStaticVoidMethod(env, cls, m);
}

JNIEXPORT jstring QNET(getP2pVersion)(JNIEnv *env, jclass c)
{
	jclass cls;
	jmethodID m = find(env, &cls, "getP2pVersion", "()Ljava/lang/String;");
	return m == NULL ? NULL : (jstring) (*env)->CallStaticObjectMethod(env, cls, m);
}

JNIEXPORT jint QNET(setDefaultDownPath)(JNIEnv *env, jclass c, jstring path)
{
	return callInt(env, "setDefaultDownPath", "(Ljava/lang/String;)I", path, NULL);
}

JNIEXPORT jint QNET(setUploadStatus)(JNIEnv *env, jclass c, jboolean open)
{
	return callFlag(env, "setUploadStatus", open);
}

JNIEXPORT jint QNET(setNetworkStatus)(JNIEnv *env, jclass c, jboolean open)
{
	return callFlag(env, "setNetworkStatus", open);
}

JNIEXPORT jint QNET(createTask)(JNIEnv *env, jclass c, jstring url, jbyteArray hash)
{
	return callInt(env, "createTask", "(Ljava/lang/String;[B)I", url, hash);
}

JNIEXPORT jint QNET(runTask)(JNIEnv *env, jclass c, jstring hash)
{
	return callInt(env, "runTask", "(Ljava/lang/String;)I", hash, NULL);
}

JNIEXPORT jint QNET(pauseTask)(JNIEnv *env, jclass c, jstring hash)
{
	return callInt(env, "pauseTask", "(Ljava/lang/String;)I", hash, NULL);
}

JNIEXPORT jint QNET(deleteTask)(JNIEnv *env, jclass c, jstring hash)
{
	return callInt(env, "deleteTask", "(Ljava/lang/String;)I", hash, NULL);
}

JNIEXPORT jint QNET(queryTaskByHash)(JNIEnv *env, jclass c, jstring hash, jobject info)
{
	return callInt(env, "queryTaskByHash", "(Ljava/lang/String;" INFO ")I", hash, info);
}

JNIEXPORT jint QNET(queryTaskInfo)(JNIEnv *env, jclass c, jobjectArray infos, jintArray count)
{
	return callInt(env, "queryTaskInfo", "([" INFO "[I)I", infos, count);
}
