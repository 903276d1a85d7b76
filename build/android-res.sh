#!/usr/bin/env bash
# Called by Maven (generate-sources) from the project root. Maven puts no AAR on a class path, so
# this unpacks the AARs copied to target/aars/{main,test}: their classes.jar into target/classes
# (test ones into target/test-classes), their res/ beside the app's for aapt. aapt (Debian's, with
# Debian's framework-res.apk) then makes R.java for the app and each library package, and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
root=$PWD
target=$root/target
res_args=(-S "$root/src/main/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target"/aars/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar")
        [ "$scope" = main ] || continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
mkdir -p "$target/generated-sources/r" "$target/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -J "$target/generated-sources/r" -F "$target/atlas-res.apk"
cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/atlas-res.apk
android_custom_package=com.landetra.atlas
EOF
