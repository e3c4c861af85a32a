/*
 * Stand-in for the game engine (libmain.so), which is not part of this project: it takes what
 * GameActivity hands it (the mounted disc, arguments, touch and gamepad state, bindings, display
 * settings), checks the executable on the mounted disc, runs a frame loop of about 60 frames a
 * second that stops while paused, and reports each thing that reaches it through SDL_Log.
 * Nothing is emulated and nothing is drawn.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "SDL3.h"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* The mounted disc: a descriptor of our own, the folder its files appear in, and its table. */
static int disc = -1, count;
static char *directory, **names;
static long long *offsets, *sizes;
/* Touch pad state, gamepad state and the 16 gamepad bindings (ControlBindings' codes). */
static int touch_digital, touch_analog, pad_digital, pad_analog, bindings[16];
static float touch_axes[4];
static int resolution = 1, aspect, display_failure, menu_request, exit_request;
static long long presented;
static float fps;

static void forget_disc(void) {
    if (disc >= 0) close(disc);
    for (int i = 0; i < count; i++) free(names[i]);
    free(names); free(offsets); free(sizes); free(directory);
    disc = -1; count = 0; names = NULL; offsets = sizes = NULL; directory = NULL;
}

JNIEXPORT jboolean JNICALL Java_org_nortevik_port_GameActivity_nativeMountIso(JNIEnv *env, jclass type,
        jint fd, jstring folder, jobjectArray name_array, jlongArray offset_array, jlongArray size_array) {
    struct stat image;
    int entries = name_array ? (*env)->GetArrayLength(env, name_array) : -1;
    if (!folder || !offset_array || !size_array || entries <= 0 || fstat(fd, &image) != 0
            || (*env)->GetArrayLength(env, offset_array) != entries
            || (*env)->GetArrayLength(env, size_array) != entries) return JNI_FALSE;
    jlong *offset = (*env)->GetLongArrayElements(env, offset_array, NULL);
    jlong *size = (*env)->GetLongArrayElements(env, size_array, NULL);
    int ok = 1, xbe = 0;
    pthread_mutex_lock(&lock);
    forget_disc();
    names = calloc(entries, sizeof(char *));
    offsets = calloc(entries, sizeof(long long));
    sizes = calloc(entries, sizeof(long long));
    for (; count < entries; count++) {
        jstring name = (*env)->GetObjectArrayElement(env, name_array, count);
        const char *text = name ? (*env)->GetStringUTFChars(env, name, NULL) : "";
        names[count] = strdup(text);
        if (name) (*env)->ReleaseStringUTFChars(env, name, text);
        offsets[count] = offset[count];
        sizes[count] = size[count];
        if (offset[count] < 0 || size[count] < 0 || offset[count] > image.st_size
                || size[count] > image.st_size - offset[count]) ok = 0;
        if (strcmp(names[count], "default.xbe") == 0) xbe = 1;
    }
    const char *path = (*env)->GetStringUTFChars(env, folder, NULL);
    directory = strdup(path);
    if (ok && xbe) disc = dup(fd);
    if (disc < 0) forget_disc();
    int mounted = disc >= 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseLongArrayElements(env, offset_array, offset, JNI_ABORT);
    (*env)->ReleaseLongArrayElements(env, size_array, size, JNI_ABORT);
    SDL_Log("engine: mount %s with %d files: %s", path, entries, mounted ? "ok" : "refused");
    (*env)->ReleaseStringUTFChars(env, folder, path);
    return mounted;
}

/* The slot of a key, numbered as GameActivity.physicalSlot numbers it, or -1. */
static int slot_of(int key) {
    static const int keys[16] = {19, 20, 21, 22, 108, 109, 106, 107, 96, 97, 99, 100, 102, 103, 104, 105};
    for (int i = 0; i < 16; i++) if (keys[i] == key) return i;
    return -1;
}

static void key(int code, int down) {
    int slot = slot_of(code);
    if (slot < 0) return;
    pthread_mutex_lock(&lock);
    int action = bindings[slot];
    int digital = action >= 1 && action <= 8 ? 1 << (action - 1) : 0;
    int analog = action >= 9 && action <= 16 ? 1 << (action - 9) : 0;
    if (action == 17 && down) menu_request = 1;
    int before_digital = pad_digital, before_analog = pad_analog;
    if (down) { pad_digital |= digital; pad_analog |= analog; }
    else { pad_digital &= ~digital; pad_analog &= ~analog; }
    int changed = before_digital != pad_digital || before_analog != pad_analog;
    int now_digital = pad_digital, now_analog = pad_analog;
    pthread_mutex_unlock(&lock);
    if (changed) SDL_Log("engine: gamepad digital=%d analog=%d", now_digital, now_analog);
    else if (action == 17 && down) SDL_Log("engine: menu requested");
}

static double now(void) {
    struct timespec time;
    clock_gettime(CLOCK_MONOTONIC, &time);
    return time.tv_sec + time.tv_nsec / 1e9;
}

static const char *option(int argc, char *argv[], const char *prefix) {
    size_t length = strlen(prefix);
    for (int i = 1; i < argc; i++) if (strncmp(argv[i], prefix, length) == 0) return argv[i] + length;
    return "";
}

int SDL_main(int argc, char *argv[]) {
    const char *xbe = "";
    int vsync = 0;
    for (int i = 1; i < argc; i++) {
        if (strcmp(argv[i], "--xbe") == 0 && i + 1 < argc) xbe = argv[++i];
        else if (strcmp(argv[i], "--vsync") == 0) vsync = 1;
    }
    const char *display = option(argc, argv, "--android-display=");
    const char *language = option(argc, argv, "--android-language=");
    int wanted = atoi(option(argc, argv, "--android-resolution="));
    char magic[4] = {0};
    pthread_mutex_lock(&lock);
    int found = 0;
    size_t folder = directory ? strlen(directory) : 0;
    if (disc >= 0 && strncmp(xbe, directory, folder) == 0 && xbe[folder] == '/')
        for (int i = 0; i < count && !found; i++)
            if (strcmp(xbe + folder + 1, names[i]) == 0)
                found = sizes[i] >= 4 && pread(disc, magic, 4, offsets[i]) == 4 && memcmp(magic, "XBEH", 4) == 0;
    if (wanted >= 1 && wanted <= 3) resolution = wanted;
    exit_request = menu_request = display_failure = 0;
    presented = 0;
    fps = 0;
    pthread_mutex_unlock(&lock);
    if (!found) {
        SDL_Log("engine: no executable at %s", xbe);
        return 1;
    }
    SDL_SetKeyHandler(key);
    SDL_Log("engine: start xbe=%s vsync=%d display=%s language=%s resolution=%d", xbe, vsync, display, language, resolution);
    double window = now();
    long long frames = 0;
    for (;;) {
        SDL_WaitWhilePaused();
        pthread_mutex_lock(&lock);
        int stop = exit_request || SDL_QuitRequested();
        if (!stop) presented++;
        pthread_mutex_unlock(&lock);
        if (stop) break;
        frames++;
        double elapsed = now() - window;
        if (elapsed >= 0.5) {
            pthread_mutex_lock(&lock);
            fps = frames / elapsed;
            pthread_mutex_unlock(&lock);
            frames = 0;
            window = now();
        }
        usleep(16667);
    }
    SDL_SetKeyHandler(NULL);
    SDL_Log("engine: end after %lld frames", presented);
    return 0;
}

JNIEXPORT void JNICALL Java_org_nortevik_port_GameActivity_nativePad(JNIEnv *env, jclass type,
        jint digital, jint analog, jfloat lx, jfloat ly, jfloat rx, jfloat ry) {
    float axes[4] = {lx, ly, rx, ry};
    pthread_mutex_lock(&lock);
    int changed = digital != touch_digital || analog != touch_analog || memcmp(axes, touch_axes, sizeof axes) != 0;
    touch_digital = digital; touch_analog = analog;
    memcpy(touch_axes, axes, sizeof axes);
    pthread_mutex_unlock(&lock);
    if (changed) SDL_Log("engine: touch digital=%d analog=%d left=%.2f,%.2f right=%.2f,%.2f", digital, analog, lx, ly, rx, ry);
}

JNIEXPORT void JNICALL Java_org_nortevik_port_GameActivity_nativePadReset(JNIEnv *env, jclass type) {
    Java_org_nortevik_port_GameActivity_nativePad(env, type, 0, 0, 0, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_org_nortevik_port_GameActivity_nativeSetGamepadBindings(JNIEnv *env, jclass type, jintArray values) {
    if (!values || (*env)->GetArrayLength(env, values) != 16) return;
    char line[128];
    int used = 0;
    pthread_mutex_lock(&lock);
    (*env)->GetIntArrayRegion(env, values, 0, 16, bindings);
    pad_digital = pad_analog = 0;
    for (int i = 0; i < 16; i++) used += snprintf(line + used, sizeof line - used, i ? ",%d" : "%d", bindings[i]);
    pthread_mutex_unlock(&lock);
    SDL_Log("engine: gamepad bindings %s", line);
}

JNIEXPORT void JNICALL Java_org_nortevik_port_GameActivity_nativeDisplaySettings(JNIEnv *env, jclass type, jint wanted, jint shape) {
    pthread_mutex_lock(&lock);
    int ok = wanted >= 1 && wanted <= 3 && shape >= 0 && shape <= 2;
    if (ok) { resolution = wanted; aspect = shape; }
    else display_failure = 0x100 | resolution;
    int current = resolution;
    pthread_mutex_unlock(&lock);
    if (ok) SDL_Log("engine: display resolution=%d aspect=%d", current, shape);
    else SDL_Log("engine: display resolution=%d aspect=%d refused, keeping %d", wanted, shape, current);
}

JNIEXPORT jint JNICALL Java_org_nortevik_port_GameActivity_nativeConsumeDisplayFailure(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int value = display_failure;
    display_failure = 0;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jfloat JNICALL Java_org_nortevik_port_GameActivity_nativeGetFps(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    float value = fps;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT jlong JNICALL Java_org_nortevik_port_GameActivity_nativePresentedFrames(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    long long value = presented;
    pthread_mutex_unlock(&lock);
    return value;
}

JNIEXPORT void JNICALL Java_org_nortevik_port_GameActivity_nativeRequestExit(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    exit_request = 1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_org_nortevik_port_GameActivity_nativeConsumeMenuRequest(JNIEnv *env, jclass type) {
    pthread_mutex_lock(&lock);
    int value = menu_request;
    menu_request = 0;
    pthread_mutex_unlock(&lock);
    return value != 0;
}
