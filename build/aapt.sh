#!/bin/bash
# Build step called by Maven (pom.xml): unpacks the support library's aars and makes R with Debian's aapt.
#   main: aars' classes into target/classes, R sources, target/resources.ap_ and Robolectric's test_config.properties
#   test: test-scope aars' classes into target/test-classes
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 aar folder, $2 classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="${aar%.aar}"
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        mkdir -p "$2"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    done
    return 0
}

if [ "$1" = test ]; then
    unpack "$T/test-aars" "$T/test-classes"
    exit 0
fi

unpack "$T/aars" "$T/classes"
args=() packages=()
for d in "$T"/aars/*/; do
    [ -d "$d/res" ] && args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages+=("$p")
done
packages+=(com.ralverio.companionutil)
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralverio.mobile2ndscreen
PROPS
