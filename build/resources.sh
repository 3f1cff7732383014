#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (classes into target/classes, or
# target/test-classes for the test-only ones) and runs Debian's aapt over the app's resources and
# theirs: it writes the R classes to target/generated-sources/r/aapt (one level below the source root, so that the
# pom's excludes of the committed R.java copies do not match them and javac takes these, not the
# committed ones through -sourcepath) and the resource table to target/syvolix-home.ap_, which
# Robolectric loads (src/test/resources/com/android/tools).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target
gen=$out/generated-sources/r/aapt
rm -rf "$out/generated-sources/r"
mkdir -p "$gen" "$out/classes" "$out/test-classes" "$out/aar"
resdirs=()
packages=info.syvolix.g2modifier
for aar in "$out"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$out/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        # android:lStar is newer than the API 29 framework that aapt reads; only colour state lists use it.
        [ -f "$dir/res/values/values.xml" ] && sed -i '/android:lStar/d' "$dir/res/values/values.xml"
    fi
    case $name in monitor|core-testing|runner|espresso-*|ext-*) dest=$out/test-classes ;; *) dest=$out/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ "$dest" = "$out/classes" ]; then
        resdirs+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id --debug-mode \
    -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" "${assets[@]}" \
    -I "$framework" --extra-packages "$packages" -J "$gen" -F "$out/syvolix-home.ap_"
