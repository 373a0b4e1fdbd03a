#!/bin/sh
# Stand-in for the installed macOS application bundle, for local runs only: lays out
# <outDir>/SYBETEC VPN.app/Contents with Info.plist, a JDK under runtime/ (hard links, else a copy)
# so AppBundle.contents is found above java.home, the JNI bridges in MacOS/ (bridge.c built with
# gcc, ELF named .dylib) and the engine stand-in in Resources/engine/. With "app-store", the App
# Store layout: the packet tunnel extension's folder PlugIns/SybetecVpnTunnel.appex, which
# AppBundle.isAppStoreBuild looks for (the extension itself is libaibattunnel.dylib's stand-in).
# Usage: make-bundle.sh <outDir> [app-store]
set -eu
out=${1:?usage: make-bundle.sh <outDir>}
here=$(cd "$(dirname "$0")" && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
version=$(sed -n 's:^    <version>\(.*\)</version>.*:\1:p' "$here/../../pom.xml" 2>/dev/null | head -n 1)
version=${version:-1.0.0}
contents="$out/SYBETEC VPN.app/Contents"

rm -rf "$out/SYBETEC VPN.app"
mkdir -p "$contents/MacOS" "$contents/Resources/engine"
cp -al "$jdk" "$contents/runtime" 2>/dev/null || { rm -rf "$contents/runtime"; cp -a "$jdk" "$contents/runtime"; }

cat > "$contents/Info.plist" <<PLIST
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
<dict>
    <key>CFBundleName</key>
    <string>SYBETEC VPN</string>
    <key>CFBundleIdentifier</key>
    <string>ru.sybetec.vpn</string>
    <key>CFBundleExecutable</key>
    <string>SYBETEC VPN</string>
    <key>CFBundlePackageType</key>
    <string>APPL</string>
    <key>CFBundleShortVersionString</key>
    <string>$version</string>
    <key>CFBundleVersion</key>
    <string>$version</string>
</dict>
</plist>
PLIST

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$contents/MacOS/libaibatbridge.dylib" "$here/bridge.c"
cp "$contents/MacOS/libaibatbridge.dylib" "$contents/MacOS/libaibatstartup.dylib"
cp "$contents/MacOS/libaibatbridge.dylib" "$contents/MacOS/libaibattunnel.dylib"
[ "${2:-}" != app-store ] || mkdir -p "$contents/PlugIns/SybetecVpnTunnel.appex"

cp "$here/xray" "$here/XrayEngine.java" "$contents/Resources/engine/"
chmod 755 "$contents/Resources/engine/xray"
echo "bundle: $out/SYBETEC VPN.app"
