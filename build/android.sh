#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, makes R and the resources apk with Debian's aapt,
# and the certificate of the stand-in server (stubs/server).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
res=()
unpack() { # the AARs' folder, the classes folder
  mkdir -p "$2"
  for aar in "$target/aar/$1"/*.aar; do
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
  done
}
unpack main "$target/classes"
main_res=("${res[@]}")
unpack test "$target/test-classes"
mkdir -p "$target/generated-sources/aapt" "$target/aapt" "$target/assets"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${main_res[@]}" \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat \
  -J "$target/generated-sources/aapt" -F "$target/aapt/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/aapt/resources.ap_
android_custom_package=com.norvinor.googleinstaller
PROPS
# The stand-in server's certificate, and a trust store that holds it; kept while they exist.
standin=$target/standin
if [ ! -f "$standin/trust.p12" ]; then
  mkdir -p "$standin" && rm -f "$standin"/*
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.gamesite.example \
    -ext SAN=dns:service.gamesite.example -keystore "$standin/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias standin -keystore "$standin/server.p12" -storepass changeit -file "$standin/server.pem"
  keytool -importcert -noprompt -alias standin -file "$standin/server.pem" -keystore "$standin/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
