#!/bin/bash
# Build step run by Maven in generate-sources (pom.xml):
#  1. copies the files that build-list.txt names from src/main/java into target/listed-src;
#  2. unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes
#     into target/classes and rewrites their aapt2-only value syntax for aapt 1;
#  3. runs Debian's aapt once: R.java for the app and every AAR package, and the resource
#     package that Robolectric loads;
#  4. tells Robolectric where that package and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/listed-src
mkdir -p $T/listed-src $T/classes $T/aar-x $T/generated-sources/r
grep -v '^\s*\(#\|$\)' build-list.txt | sort -u | (cd src/main/java && xargs cp --parents -t ../../../$T/listed-src)

resdirs=()
packages=(jp.co.welrirel.android.emopar.gripsupporter jp.co.welrirel.android.environment app.content)
packages+=(app.settings app.appliance2)  # these use R unqualified
packages+=(app.brain.config)  # PlannerSettings uses R unqualified
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
        # Kotlin finds the top-level functions of a library (KTX) only through its .kotlin_module.
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*'
        done
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -print0 |
                xargs -0 -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
        fi
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
assetdirs=()
[ -d assets ] && assetdirs=(-A assets)
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S res "${resdirs[@]}" "${assetdirs[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$extra"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/AndroidManifest.xml
android_custom_package=jp.co.welrirel.android.emopar
EOF
