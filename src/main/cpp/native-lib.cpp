// native-lib: the native side of the app. It keeps the adapter log and the state flags, gives
// the log server's settings, holds the edition gate, builds every request text that the workers
// send and decodes their answers.
#include <jni.h>

#include <mutex>
#include <string>

#ifndef LOG_HOST
#define LOG_HOST "localhost"
#endif
#ifndef LOG_USER
#define LOG_USER ""
#endif
#ifndef LOG_PASSWORD
#define LOG_PASSWORD ""
#endif

static int stateFlags = 1;
static std::string logText;
static std::mutex logLock;

static std::string text(JNIEnv *env, jstring s) {
    if (s == nullptr) return "";
    const char *chars = env->GetStringUTFChars(s, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(s, chars);
    return result;
}

static jstring str(JNIEnv *env, const std::string &s) {
    return env->NewStringUTF(s.c_str());
}

// Lines reach the log only while the logging bit 0x10 of the state flags is set
static void appendLog(const std::string &line) {
    std::lock_guard<std::mutex> guard(logLock);
    if (stateFlags & 0x10) logText += line;
}

// The free edition's gate: the pro modes run only on 13, which this edition never answers
static jint proGate() {
    return 0;
}

extern "C" {

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_BT_AlgJNI(JNIEnv *, jobject) {
    std::lock_guard<std::mutex> guard(logLock);
    logText.clear();
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_BT_LisaJNI(JNIEnv *env, jobject, jstring line) {
    appendLog(text(env, line));
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_BT_LoeJNI(JNIEnv *env, jobject) {
    std::lock_guard<std::mutex> guard(logLock);
    return str(env, logText);
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_Abi_SetParJNI(JNIEnv *, jobject, jint flags) {
    std::lock_guard<std::mutex> guard(logLock);
    stateFlags = flags;
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FskaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_HOST);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FkaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_USER);
}

JNIEXPORT jstring JNICALL Java_com_jalderel_WJdiagFree_Abi_FpkaJNI(JNIEnv *env, jobject) {
    return str(env, LOG_PASSWORD);
}

JNIEXPORT void JNICALL Java_com_jalderel_WJdiagFree_ShowFaultCodes_FaultDetailedMenyysJNI(JNIEnv *, jobject) {
    appendLog("Fault detail shown\r\n");
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_MootorDiisel_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_KaiguKastDiisel_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}

JNIEXPORT jint JNICALL Java_com_jalderel_WJdiagFree_Jvark_KasLubanJNI(JNIEnv *, jobject) {
    return proGate();
}

}
