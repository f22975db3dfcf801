#!/usr/bin/env bash
# Makes R for the app and every AAR's package with Debian's aapt, the resource package Robolectric
# reads, and puts each AAR's classes.jar on the class path (unpacked into target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for file in "$out"/aar/*.aar; do
    aar="${file%.aar}"
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
        [ ! -f "$aar/classes.jar" ] || (cd "$out/classes" && jar xf "../../$aar/classes.jar")
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
    "${res[@]}" -A src/main/assets --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_custom_package=com.cydelia.smartconnect\n' "$PWD/$out/resources.ap_" \
    > "$out/classes/com/android/tools/test_config.properties"
