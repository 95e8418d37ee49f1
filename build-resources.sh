#!/bin/bash
# Unpacks every AAR dependency (classes into target/classes) and compiles the app's resources
# with the AARs' resources through Debian's aapt: R.java for the app and each library package,
# and a resource apk that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
BASE="$(pwd)"
T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/aar" "$T/test-classes/com/android/tools"
rm -rf "$T/generated-sources/r" "$T/merged-assets"
mkdir -p "$T/generated-sources/r" "$T/merged-assets"
cp -r src/main/assets/. "$T/merged-assets/"

RES_ARGS=()
PACKAGES=()
IFS=":" read -r -a AARS < "$T/aars.txt" || true
for aar in "${AARS[@]}"; do
    [ -f "$aar" ] || continue
    dir="$T/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
    done
    if [ -d "$dir/assets" ]; then
        cp -r "$dir/assets/." "$T/merged-assets/"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

EXTRA=$(IFS=':'; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${RES_ARGS[@]}" \
    -A "$T/merged-assets" \
    -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" \
    --extra-packages "$EXTRA" \
    -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=lct.vdispatch.appBase
EOF
