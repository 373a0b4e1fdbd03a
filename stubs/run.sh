#!/bin/sh
# Stand-in host for local runs on Linux: starts the panel server stand-in and the privileged helper
# daemon stand-in in the background, makes the application bundle stand-in once, then runs the
# desktop program with the bundle's java (under xvfb-run when there is no DISPLAY).
# Arguments go to the program (e.g. a subscription link to import). Stop with stubs/stop.sh.
# SYBETEC_APP_STORE=1: the App Store build (the bundle's tunnel extension folder, the tunnel goes
# through libaibattunnel.dylib's stand-in); no helper daemon, so no root needed.
# SYBETEC_STUBS_OUT (default /tmp/sybetec-stubs): logs, pid files, certificate, bundle.
# SYBETEC_HOST_STATE (default ~/.sybetec-host): registration / login-item flags, last tunnel config;
# App Store build: installed VPN configuration, running tunnel, kill switch flag.
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
repo=$(dirname "$stubs")
out=${SYBETEC_STUBS_OUT:-/tmp/sybetec-stubs}
export SYBETEC_HOST_STATE="${SYBETEC_HOST_STATE:-$HOME/.sybetec-host}"
port=8443   # the example subscription's geo links name this port
bundle="$out/SYBETEC VPN.app"
socket=/var/run/ru.sybetec.vpn.helper.sock
mkdir -p "$out" "$SYBETEC_HOST_STATE"

alive() { [ -f "$out/$1.pid" ] && kill -0 "$(cat "$out/$1.pid")" 2>/dev/null; }
wait_for() { # name, test command
    i=0
    until eval "$2"; do
        i=$((i + 1))
        if [ $i -gt 60 ] || ! alive "$1"; then echo "$1 did not start; see $out/$1.log" >&2; exit 1; fi
        sleep 1
    done
}

if ! alive panel; then
    rm -f "$out/panel/truststore"
    nohup java "$stubs/panel/PanelServer.java" "$stubs/panel/data" "$port" "$out/panel" >"$out/panel.log" 2>&1 &
    echo $! >"$out/panel.pid"
    wait_for panel 'grep -q "^truststore:" "$out/panel.log"'
    echo "panel: https://127.0.0.1:$port/sub (log $out/panel.log)"
fi
appex="$bundle/Contents/PlugIns/SybetecVpnTunnel.appex"
if [ "${SYBETEC_APP_STORE:-}" = 1 ]; then layout=app-store; else layout=; fi
if [ -z "$layout" ] && ! alive helper; then
    nohup java "$stubs/mac/HelperDaemon.java" "$socket" >"$out/helper.log" 2>&1 &
    echo $! >"$out/helper.pid"
    wait_for helper '[ -S "$socket" ]'
    echo "helper: $socket (log $out/helper.log)"
fi
if [ -d "$appex" ]; then built=app-store; else built=; fi
if [ ! -x "$bundle/Contents/runtime/bin/java" ] || [ "$built" != "$layout" ]; then
    sh "$stubs/mac/make-bundle.sh" "$out" $layout
fi
# MacTunnelController looks for the engine in the app data directory before starting the tunnel.
engine="$HOME/Library/Application Support/SYBETEC VPN/engine"
mkdir -p "$engine"
ln -sf "$bundle/Contents/Resources/engine/xray" "$engine/xray"

if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 1280x1024x24" "$0" "$@"
fi
if command -v trayer >/dev/null 2>&1 && ! alive trayer; then
    trayer --edge top --align right --widthtype request >/dev/null 2>&1 &
    echo $! >"$out/trayer.pid"
    sleep 2 # the program looks for the tray once, at start
fi

cd "$repo"
if [ ! -f target/classes/ru/sybetec/vpn/desktop/MainKt.class ]; then
    mvn -q -B -o compile || mvn -q -B compile
fi
if [ ! -f target/classpath.txt ]; then
    mvn -q -B -o dependency:build-classpath -Dmdep.outputFile=target/classpath.txt \
        || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
exec "$bundle/Contents/runtime/bin/java" -Dskiko.renderApi=SOFTWARE -Duser.home="$HOME" \
    -Djavax.net.ssl.trustStore="$out/panel/truststore" -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$(cat target/classpath.txt):target/classes" ru.sybetec.vpn.desktop.MainKt "$@"
