#!/usr/bin/env bash
# The library and resource step. Maven puts no AAR on a class path, so each AAR that the pom
# copies to target/aar is unpacked there, and its classes.jar goes into target/classes, which
# javac and the tests read. Then one aapt call over the app's res/ and every AAR's res/ writes
# R.java for the app and for each library package, the resource package that Robolectric
# reads, and the test_config.properties that points Robolectric at both.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [ "$aar" -nt "$dir" ] || continue
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$OLDPWD/$jar")
  done
done
rm -rf "$gen" && mkdir -p "$gen"
res=()
for d in "$target"/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target"/aar/*/AndroidManifest.xml | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$gen" -F "$target/resources.ap_"
config=$target/generated-test-resources/config/com/android/tools
mkdir -p "$config"
cat >"$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.belderen.wmsenshub_enterprise
PROPS
