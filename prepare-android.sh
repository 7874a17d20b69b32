#!/usr/bin/env bash
# Makes R.java and the binary resources with Debian's aapt, unpacks the AARs' classes
# and tells Robolectric where the resources and manifest are. Argument: the build directory.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
out=$1
mkdir -p "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
for aar in "$out"/aar/*.aar; do
  dest="$out/classes"; [ "$(basename "$aar")" = monitor.aar ] && dest="$out/test-classes"
  unzip -p "$aar" classes.jar > "$out/aar/$(basename "$aar" .aar).jar"
  unzip -qo "$out/aar/$(basename "$aar" .aar).jar" -d "$dest"
done
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=application.productmedev
PROPS
