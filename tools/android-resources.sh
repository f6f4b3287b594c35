#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes, and target/test-classes for the test-only ones), makes R with Debian's aapt
# from src/main/res and the AARs' resources, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
app_package=com.norvotix.base
# packages whose classes use R unqualified, beside the app's own
own_packages=unnamed:com.norvotix.base.ui.components
framework=/usr/share/android-framework-res/framework-res.apk
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=()
extra=$own_packages
unpack() { # aar, class folder
    local name dir pkg
    name=$(basename "$1" .aar)
    dir=$t/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        extra=$extra:$pkg
    fi
}
# the shipped word database and media packs (assets), and the files the download server stand-in serves
python3 tools/make-data.py src/main/sql/FELData.sql "$t/generated-assets" "$t/media-server"
for aar in "$t"/aars/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$t/test-classes"; done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -A "$t/generated-assets" \
    -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --custom-package "$app_package" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$app_package
PROPS
