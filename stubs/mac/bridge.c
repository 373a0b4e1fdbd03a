/*
 * Stand-in for the macOS native bridges libaibatbridge.dylib (HelperBridge: registration of the
 * privileged helper), libaibatstartup.dylib (MacLoginItems: launch at login) and, for the App
 * Store build, libaibattunnel.dylib (TunnelBridge: the system VPN configuration and its packet
 * tunnel extension), for local runs on Linux. Built as an ELF shared object named .dylib; one
 * file serves all three libraries. It moves no packets: a started tunnel only reports itself
 * connected until it is stopped.
 * State is kept in files in $SYBETEC_HOST_STATE, or $HOME/.sybetec-host, so it survives restarts:
 * flags "helper-registered", "login-item", "kill-switch"; the installed VPN configuration
 * "vpn-configuration.json"; the running tunnel "vpn-session" (its connected-since time).
 * HelperBridge / MacLoginItems codes: 0 not registered/disabled, 1 enabled, 2 requires approval,
 * 3 not found, 4 unknown, 5 failed (HelperBridge.Code ordinals).
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define HELPER_FLAG "helper-registered"
#define LOGIN_FLAG "login-item"
#define KILL_SWITCH_FLAG "kill-switch"
#define VPN_CONFIGURATION "vpn-configuration.json"
#define VPN_SESSION "vpn-session"
#define VPN_REFUSAL "vpn-refuse-start"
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

/* ---- ru.sybetec.vpn.desktop.TunnelBridge ----
 * Files are exchanged in TunnelBridge.directory: request.json (the provider configuration to
 * install), error.txt (the reason of the last failure), startup-status.json (the report).
 * Status codes are the system VPN connection's: 0 invalid (no configuration), 1 disconnected,
 * 2 connecting, 3 connected, 4 reasserting, 5 disconnecting. While "vpn-refuse-start" exists in
 * the state folder, starts are refused with its text, as the system refuses a VPN it won't start.
 */

/* The path of [name] in TunnelBridge.directory. */
static void tunnel_path(JNIEnv *env, jobject self, const char *name, char *out, size_t size) {
    jobject dir = (*env)->CallObjectMethod(env, self,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "getDirectory", "()Ljava/io/File;"));
    jstring path = (*env)->CallObjectMethod(env, dir,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getPath", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(out, size, "%s/%s", chars, name);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

/* Writes [reason] to error.txt for TunnelBridge and returns a failure code. */
static jint tunnel_fail(JNIEnv *env, jobject self, const char *reason) {
    char path[4200];
    tunnel_path(env, self, "error.txt", path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f != NULL) {
        fprintf(f, "%s\n", reason);
        fclose(f);
    }
    fprintf(stderr, "tunnel extension: %s\n", reason);
    return 1;
}

/* Copies [from] to [to], readable by the owner only; 0 on success. */
static int copy_file(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) return -1;
    int fd = open(to, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    FILE *out = fd < 0 ? NULL : fdopen(fd, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buffer[8192];
    size_t n;
    int ok = 1;
    while ((n = fread(buffer, 1, sizeof buffer, in)) > 0) ok &= fwrite(buffer, 1, n, out) == n;
    ok &= !ferror(in);
    fclose(in);
    return fclose(out) == 0 && ok ? 0 : -1;
}

/* The connected-since time of the running tunnel in epoch millis, 0 when it is down. */
static jlong session_since(void) {
    char path[4200];
    long long since = 0;
    state_path(path, sizeof path, VPN_SESSION);
    FILE *f = fopen(path, "r");
    if (f == NULL) return 0;
    if (fscanf(f, "%lld", &since) != 1) since = 0;
    fclose(f);
    return since;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeInstall(JNIEnv *env, jobject self) {
    char request[4200], kept[4200];
    tunnel_path(env, self, "request.json", request, sizeof request);
    state_path(kept, sizeof kept, VPN_CONFIGURATION);
    if (access(request, F_OK) != 0) {
        if (unlink(kept) != 0 && errno != ENOENT) return tunnel_fail(env, self, "Не удалось удалить конфигурацию VPN");
        fprintf(stderr, "tunnel extension: configuration removed\n");
        return 0;
    }
    if (copy_file(request, kept) != 0) return tunnel_fail(env, self, "Не удалось сохранить конфигурацию VPN");
    fprintf(stderr, "tunnel extension: configuration installed (%s)\n", kept);
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeHasConfiguration(JNIEnv *env, jobject self) {
    return flag_on(VPN_CONFIGURATION);
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeStart(JNIEnv *env, jobject self) {
    char path[4200], reason[1024] = "";
    if (!flag_on(VPN_CONFIGURATION)) return tunnel_fail(env, self, "Конфигурация VPN не установлена");
    state_path(path, sizeof path, VPN_REFUSAL);
    FILE *refusal = fopen(path, "r");
    if (refusal != NULL) {
        size_t n = fread(reason, 1, sizeof reason - 1, refusal);
        fclose(refusal);
        reason[n] = '\0';
        reason[strcspn(reason, "\n")] = '\0';
        return tunnel_fail(env, self, *reason ? reason : "Система отказала в запуске VPN");
    }
    if (session_since() > 0) return 0; /* already up: the running session stays */
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    state_path(path, sizeof path, VPN_SESSION);
    FILE *f = fopen(path, "w");
    if (f == NULL || fprintf(f, "%lld\n", (long long)now.tv_sec * 1000 + now.tv_nsec / 1000000) < 0 || fclose(f) != 0)
        return tunnel_fail(env, self, "Не удалось запустить VPN");
    fprintf(stderr, "tunnel extension: connected\n");
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeStop(JNIEnv *env, jobject self) {
    if (set_flag(VPN_SESSION, 0) != 0) return tunnel_fail(env, self, "Не удалось остановить VPN");
    fprintf(stderr, "tunnel extension: disconnected\n");
    return 0;
}

/* No on-demand rules here: the tunnel does not come back on its own. */
JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeReconnectEnabled(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeStatus(JNIEnv *env, jobject self) {
    if (session_since() > 0) return 3;
    return flag_on(VPN_CONFIGURATION) ? 1 : 0;
}

/* The extension's startup report: the engine is up as soon as the tunnel is; nothing blocks. */
JNIEXPORT void JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeRefreshStartupStatus(JNIEnv *env, jobject self) {
    char path[4200];
    tunnel_path(env, self, "startup-status.json", path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f == NULL) return;
    fputs("{\"stage\":\"Core\",\"killSwitchBlocking\":false}\n", f);
    fclose(f);
}

/* The tunnel only ends on stop here, so there is never a drop to report. */
JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeFetchLastError(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeConnectedSince(JNIEnv *env, jobject self) {
    return session_since();
}

/* No packets are moved. */
JNIEXPORT jlong JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeBytes(JNIEnv *env, jobject self, jint sent) {
    return 0;
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeKillSwitchEnabled(JNIEnv *env, jobject self) {
    return flag_on(KILL_SWITCH_FLAG);
}

JNIEXPORT jint JNICALL Java_ru_sybetec_vpn_desktop_TunnelBridge_nativeSetKillSwitch(JNIEnv *env, jobject self, jint enabled) {
    return set_flag(KILL_SWITCH_FLAG, enabled != 0) == 0 ? 0 : tunnel_fail(env, self, "Не удалось изменить Kill Switch");
}
