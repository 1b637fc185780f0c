#!/usr/bin/env bash
# Unpacks the support library AARs (classes into target/classes, res/ folders for aapt), generates R
# for the app, its widget kit and the support packages, and packs the resources Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$T/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}${packages:+:}com.zalberex.kit")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
PROPS
