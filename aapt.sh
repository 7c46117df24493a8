#!/usr/bin/env bash
# Resource step of the Maven build: unpacks the AARs' classes, makes R for the app and for every
# AAR's package, the resource apk, and the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$1"
src=$(cd .. && pwd)/src/main
res=(-S "$src/res")
packages=()
for scope in main test; do
    classes=$PWD/$([ $scope = main ] && echo classes || echo test-classes)
    mkdir -p "$classes"
    for aar in aar/$scope/*.aar; do
        dir=$PWD/${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$classes" && jar xf "$dir/classes.jar"); fi
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        if [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
                -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        fi
    done
done
rm -rf r && mkdir r
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.apk
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tv.melnolia.android.box\n' \
    "$src/AndroidManifest.xml" "$PWD/resources.apk" > test-classes/com/android/tools/test_config.properties
