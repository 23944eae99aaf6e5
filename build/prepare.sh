#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (run by exec-maven-plugin in generate-sources):
# 1. each AAR that Maven copied to target/aar has its classes.jar unpacked onto the class path
#    (target/classes; the test-only androidx.test AARs into target/test-classes);
# 2. Debian's aapt links src/main/res with the AARs' resources against framework-res.apk, writes R for
#    cn.xyouxi.cysh and for each library with resources, and packs target/resources.ap_, which
#    Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
res_args=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        # this aapt knows no <id name=".."/> tag: write those ids in their older form
        grep -rl '<id name=' "$dir" --include='*.xml' | xargs -r sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g' || true
    fi
    out=$T/classes
    case "$name" in monitor-*|espresso-*) out=$T/test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I $FRAMEWORK \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
