/*
 * Stand-in for SDL3's native library (libSDL3.so): the JNI side of the SDLActivity stand-in and
 * the few SDL calls the engine stand-in makes. It runs SDL_main, holds the native thread while
 * the activity is paused, tells of a quit, hands gamepad keys on and logs.
 */
#include <dlfcn.h>
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "SDL3.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static int paused, quit;
static void (*key_handler)(int, int);
static JavaVM *vm;
static jclass log_class;
static jmethodID log_info;

JNIEXPORT jint JNI_OnLoad(JavaVM *java, void *reserved) {
    JNIEnv *env;
    vm = java;
    if ((*java)->GetEnv(java, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass found = (*env)->FindClass(env, "android/util/Log");
    if (found) {
        log_class = (*env)->NewGlobalRef(env, found);
        log_info = (*env)->GetStaticMethodID(env, found, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    }
    (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

void SDL_Log(const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    fprintf(stderr, "%s\n", line);
    fflush(stderr);
    JNIEnv *env;
    if (!log_info || (*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return;
    jstring tag = (*env)->NewStringUTF(env, "SDL"), text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log_class, log_info, tag, text);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

void SDL_WaitWhilePaused(void) {
    pthread_mutex_lock(&lock);
    while (paused && !quit) pthread_cond_wait(&changed, &lock);
    pthread_mutex_unlock(&lock);
}

int SDL_QuitRequested(void) {
    pthread_mutex_lock(&lock);
    int value = quit;
    pthread_mutex_unlock(&lock);
    return value;
}

void SDL_SetKeyHandler(void (*handler)(int, int)) {
    pthread_mutex_lock(&lock);
    key_handler = handler;
    pthread_mutex_unlock(&lock);
}

static void set(int *flag, int value) {
    pthread_mutex_lock(&lock);
    *flag = value;
    pthread_cond_broadcast(&changed);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeReset(JNIEnv *env, jclass type) {
    set(&paused, 0);
    set(&quit, 0);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativePause(JNIEnv *env, jclass type) { set(&paused, 1); }
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeResume(JNIEnv *env, jclass type) { set(&paused, 0); }
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeQuit(JNIEnv *env, jclass type) { set(&quit, 1); }

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeKey(JNIEnv *env, jclass type, jint key, jboolean down) {
    pthread_mutex_lock(&lock);
    void (*handler)(int, int) = key_handler;
    pthread_mutex_unlock(&lock);
    if (handler) handler(key, down);
}

/* Finds SDL_main in the already loaded main library by its name and runs it with argv[0] first. */
JNIEXPORT jint JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass type,
        jstring library, jstring function, jobjectArray arguments) {
    const char *library_name = (*env)->GetStringUTFChars(env, library, NULL);
    const char *function_name = (*env)->GetStringUTFChars(env, function, NULL);
    void *handle = dlopen(library_name, RTLD_NOW);
    int (*entry)(int, char **) = handle ? (int (*)(int, char **)) dlsym(handle, function_name) : NULL;
    int status = -1;
    if (!entry) {
        SDL_Log("SDL: could not find %s in %s", function_name, library_name);
    } else {
        int count = (*env)->GetArrayLength(env, arguments);
        char **argv = calloc(count + 2, sizeof(char *));
        argv[0] = "app_process";
        for (int i = 0; i < count; i++) {
            jstring value = (*env)->GetObjectArrayElement(env, arguments, i);
            const char *text = (*env)->GetStringUTFChars(env, value, NULL);
            argv[i + 1] = strdup(text);
            (*env)->ReleaseStringUTFChars(env, value, text);
            (*env)->DeleteLocalRef(env, value);
        }
        status = entry(count + 1, argv);
        for (int i = 1; i <= count; i++) free(argv[i]);
        free(argv);
    }
    if (handle) dlclose(handle);
    (*env)->ReleaseStringUTFChars(env, library, library_name);
    (*env)->ReleaseStringUTFChars(env, function, function_name);
    return status;
}
