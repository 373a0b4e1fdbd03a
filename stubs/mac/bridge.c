/*
 * Stand-in for the macOS native bridges libaibatbridge.dylib (HelperBridge: registration of the
 * privileged helper) and libaibatstartup.dylib (MacLoginItems: launch at login), for local runs
 * on Linux. Built as an ELF shared object named .dylib; one file serves both libraries.
 * State is one flag file each ("helper-registered", "login-item") in $SYBETEC_HOST_STATE, or
 * $HOME/.sybetec-host, so registration survives restarts. Codes: 0 not registered/disabled,
 * 1 enabled, 2 requires approval, 3 not found, 4 unknown, 5 failed (HelperBridge.Code ordinals).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define HELPER_FLAG "helper-registered"
#define LOGIN_FLAG "login-item"
#define HELPER_SOCKET "/var/run/ru.sybetec.vpn.helper.sock"

static void state_path(char *out, size_t size, const char *name) {
    const char *dir = getenv("SYBETEC_HOST_STATE");
    char fallback[4096];
    if (dir == NULL || *dir == '\0') {
        const char *home = getenv("HOME");
        snprintf(fallback, sizeof fallback, "%s/.sybetec-host", home ? home : "/tmp");
        dir = fallback;
    }
    mkdir(dir, 0755);
    snprintf(out, size, "%s/%s", dir, name);
}

static int flag_on(const char *name) {
    char path[4200];
    state_path(path, sizeof path, name);
    return access(path, F_OK) == 0;
}

/* 0 on success, -1 when the state could not be written. */
static int set_flag(const char *name, int on) {
    char path[4200];
    state_path(path, sizeof path, name);
    if (!on) return (unlink(path) == 0 || errno == ENOENT) ? 0 : -1;
    FILE *f = fopen(path, "w");
    if (f == NULL) return -1;
    fputs("enabled\n", f);
    return fclose(f) == 0 ? 0 : -1;
}

static int flag_status(const char *name) { return flag_on(name) ? 1 : 0; }

/* ---- ru.sybetec.vpn.desktop.HelperBridge ---- */

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_HelperBridge_nativeStatus(JNIEnv *env, jobject self) {
    return flag_status(HELPER_FLAG);
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_HelperBridge_nativeRegister(JNIEnv *env, jobject self) {
    return set_flag(HELPER_FLAG, 1) == 0 ? flag_status(HELPER_FLAG) : 5;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_HelperBridge_nativeUnregister(JNIEnv *env, jobject self) {
    return set_flag(HELPER_FLAG, 0) == 0 ? flag_status(HELPER_FLAG) : 5;
}

/* 1 when this library sits in the MacOS folder of an application bundle. */
JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_HelperBridge_nativeBundleIsApp(JNIEnv *env, jobject self) {
    Dl_info info;
    if (dladdr((void *)&flag_on, &info) == 0 || info.dli_fname == NULL) return 0;
    return strstr(info.dli_fname, ".app/Contents/MacOS/") != NULL;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_HelperBridge_nativeDiagnose(JNIEnv *env, jobject self) {
    Dl_info info;
    char path[4200];
    state_path(path, sizeof path, HELPER_FLAG);
    int found = dladdr((void *)&flag_on, &info) != 0 && info.dli_fname != NULL;
    fprintf(stderr, "helper bridge: library %s\n", found ? info.dli_fname : "?");
    fprintf(stderr, "helper bridge: state %s (%s)\n", path, flag_on(HELPER_FLAG) ? "registered" : "not registered");
    fprintf(stderr, "helper bridge: socket %s %s\n", HELPER_SOCKET, access(HELPER_SOCKET, F_OK) == 0 ? "present" : "absent");
    return 1;
}

/* ---- ru.sybetec.vpn.desktop.startup.MacLoginItems ---- */

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_startup_MacLoginItems_nativeStatus(JNIEnv *env, jobject self) {
    return flag_status(LOGIN_FLAG);
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_startup_MacLoginItems_nativeSetEnabled(JNIEnv *env, jobject self, jint enabled) {
    return set_flag(LOGIN_FLAG, enabled != 0) == 0 ? flag_status(LOGIN_FLAG) : 5;
}

/* There are no system settings to open here; the state file is what the settings would show. */
JNIEXPORT void JNICALL Java_ru_sybetec_vpn_desktop_startup_MacLoginItems_nativeOpenSettings(JNIEnv *env, jobject self) {
    char path[4200];
    state_path(path, sizeof path, LOGIN_FLAG);
    fprintf(stderr, "login items: %s (%s)\n", path, flag_on(LOGIN_FLAG) ? "enabled" : "disabled");
}
