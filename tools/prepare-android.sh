#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs that Maven copied
# and runs Debian's aapt to make R.java and the resources apk that Robolectric loads.
# Usage: prepare-android.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
gen=$out/generated-sources/r
rm -rf "$gen" "$out/aar-res"
mkdir -p "$gen" "$out/classes" "$out/test-classes" "$out/aar-res"

# Each AAR: classes.jar and libs/*.jar into the class path folder, res/ kept for aapt.
unpack() { # aar, class folder, res folder
    local aar=$1 dest=$2 tmp
    tmp=$3/$(basename "$aar" .aar)
    mkdir -p "$tmp"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$dest" || [ $? = 11 ]; }
    done
    return 0
}
for aar in "$out"/aars/main/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$out/classes" "$out/aar-res/main"
done
for aar in "$out"/aars/test/*.aar; do
    [ -f "$aar" ] && [ ! -f "$out/aars/main/$(basename "$aar")" ] && unpack "$aar" "$out/test-classes" "$out/aar-res/test"
done

# R for the app and for every AAR package that has resources.
args=()
packages=()
for dir in "$out"/aar-res/main/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ -s "$dir/R.txt" ]; then
        args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${args[@]}" "${assets[@]}" \
    -J "$gen" --extra-packages "$extra" -F "$out/app.ap_"
