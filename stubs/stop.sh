#!/bin/sh
# Stops what stubs/run.sh started in the background (by pid file): tray host, helper daemon stand-in
# (which stops its engine and removes its socket), panel server stand-in.
out=${SYBETEC_STUBS_OUT:-/tmp/sybetec-stubs}
for entry in trayer:trayer helper:HelperDaemon.java panel:PanelServer.java; do
    name=${entry%%:*}
    file="$out/$name.pid"
    [ -f "$file" ] || continue
    pid=$(cat "$file")
    if kill -0 "$pid" 2>/dev/null && tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q "${entry#*:}"; then
        kill "$pid"
        i=0
        while kill -0 "$pid" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
        echo "stopped $name ($pid)"
    fi
    rm -f "$file"
done
