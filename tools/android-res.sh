#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the
# project folder, after maven-dependency-plugin has copied the AARs into target/aars and
# target/test-aars):
#  - unpacks each AAR and its classes.jar into target/classes (target/test-classes for the
#    test-only AARs), since Maven puts no AAR on a classpath;
#  - compiles src/main/res with the AARs' res folders (aapt, against Debian's framework-res.apk)
#    into target/resources.ap_, with R classes in target/generated-sources/r for the app and
#    each AAR's package;
#  - writes the test_config.properties that points Robolectric at the manifest and resources.
set -euo pipefail

framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "android-res.sh: aapt missing (apt-get install aapt)" >&2; exit 1; }
[ -f "$framework" ] || { echo "android-res.sh: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }

top=$(pwd)
target=$top/target
manifest=$top/src/main/AndroidManifest.xml
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resargs=(-S "$top/src/main/res")
packages=
for aar in "$target"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages=${packages:+$packages:}$pkg
done

for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/test-$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/test-classes" && jar xf "$dir/classes.jar")
    fi
done

aapt package -f -m --auto-add-overlay -M "$manifest" "${resargs[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixvonia.hifimanremote
EOF
