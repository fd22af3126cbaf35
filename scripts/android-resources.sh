#!/usr/bin/env bash
# The Android part of the build, run by Maven before compile (pom.xml, exec-maven-plugin):
# - unpacks each AAR that maven-dependency-plugin copied to target/aars and puts its classes.jar
#   and libs/*.jar into target/classes, where javac and surefire find them;
# - links src/main/res with every AAR's res through Debian's aapt against the framework's
#   resources, writing R for the app and each library package, and target/resources.ap_; as
#   Gradle builds it, the app's id (the manifest's package) is br.com.tallevel.gosecurity and its
#   R and classes stay in br.com.tallevel.somaseg;
# - writes com/android/tools/test_config.properties, which Robolectric reads from the test class
#   path to find the manifest, the linked resources and the app's package.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$target/aar"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # unzip exits 11 for a jar that holds only META-INF: nothing to copy, not an error.
        unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 reads <item type="id" name="x"/> but not the short form <id name="x"/>.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --custom-package br.com.tallevel.somaseg --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.tallevel.somaseg
EOF
