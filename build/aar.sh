#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml). Maven copies the AARs into target/aar (main/: the
# app's, all/: with the tests') but puts none on a class path, so this unpacks the classes of each
# into target/classes (the tests' into target/test-classes), then has aapt make R for the app and
# for each support library with resources, and the resource apk that Robolectric loads through
# com/android/tools/test_config.properties.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/x/$name"
    unzip -qo "$aar" -d "$dir"
    dest="$t/test-classes"
    if [ -f "$t/aar/main/$name.aar" ]; then
        dest="$t/classes"
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$dest"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralmenex.smartscreenoffon
PROPS
