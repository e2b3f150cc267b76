/*
 * Stand-in for the native libraries libsiesecondscreenutil (ConnectManager.getClientInfoFromNDK)
 * and libscecompanionutil (CompanionUtilTokenUtil.sceInvert). The real ones are not in the tree
 * and hide their strings; this one hides nothing and decodes nothing: it returns the values set
 * for the stand-in servers as Java system properties (standin.clientInfo.<slot>,
 * standin.environment), or "" when unset. build/native.sh builds it once under each name.
 */
#include <jni.h>
#include <stdio.h>

static jstring property(JNIEnv *env, const char *name)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, ""));
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_ConnectManager_getClientInfoFromNDK(JNIEnv *env, jclass cls, jint slot)
{
    char name[48];
    snprintf(name, sizeof name, "standin.clientInfo.%d", (int) slot);
    return property(env, name);
}

JNIEXPORT jstring JNICALL
Java_com_ralverio_companionutil_CompanionUtilTokenUtil_sceInvert(JNIEnv *env, jclass cls, jstring input)
{
    return property(env, "standin.environment");
}
