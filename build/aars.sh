#!/usr/bin/env bash
# Unpacks the support library AARs that Maven resolved (it puts no AAR on a class path) and runs
# aapt once for R and the resource apk. Called by exec-maven-plugin in generate-sources.
# $1: folder holding compile.txt and test.txt (AAR paths from dependency:build-classpath)
# $2: the framework-res.apk that aapt links against
set -euo pipefail
aar_dir=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" "$target/android"

unpack() { # aar, folder for its classes
    local aar=$1 classes=$2 out
    out=$aar_dir/$(echo "$aar" | md5sum | cut -c1-8)-$(basename "$aar" .aar)
    rm -rf "$out" && mkdir -p "$out"
    unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    rm -f "$classes/META-INF/MANIFEST.MF"
    echo "$out"
}

res_args=(-S "$base/src/main/res")
packages=com.renberel.adclient
IFS=: read -r -a compile_aars < "$aar_dir/compile.txt" || true
for aar in "${compile_aars[@]}"; do
    [ -n "$aar" ] || continue
    out=$(unpack "$aar" "$target/classes")
    [ -d "$out/res" ] && res_args+=(-S "$out/res")
    if [ -s "$out/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    fi
done
IFS=: read -r -a test_aars < "$aar_dir/test.txt" || true
for aar in "${test_aars[@]}"; do
    [[ -n "$aar" && ":$(cat "$aar_dir/compile.txt"):" != *":$aar:"* ]] || continue
    unpack "$aar" "$target/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -J "$target/generated-sources/aapt" --extra-packages "$packages" \
    -F "$target/android/resources.ap_"
