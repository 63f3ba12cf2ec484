#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes in target/classes, and links src/main/res with their res/ by
# Debian's aapt into R sources (one per package that reads its own R), a resource package and the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
android_jar=$1
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
[ -d src/main/res ] && res+=(-S src/main/res)
packages=(com.jalvivia.base_mvp com.jalvivia.linaction com.jalvivia.xm_iot_lib com.jalvivia.xm_p2p_live)
for aar in "$t"/aars/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ]; then
        # AAPT1 refuses <id name="x"/> in values files
        { grep -rlE '<id name="[^"]*" */>' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay --non-constant-id -I "$android_jar" \
    -M src/main/AndroidManifest.xml "${res[@]}" -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
