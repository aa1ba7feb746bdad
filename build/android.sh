#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin
# copied into target/aar/<main|test> onto the class path, and for "main" has Debian's aapt
# generate R (the app's and the AARs') and the resource package Robolectric reads.
set -euo pipefail
kind=$1
target=target
classes=$target/classes
[ "$kind" = test ] && classes=$target/test-classes
mkdir -p "$classes" "$target/tmp"
res_args=()
packages=()
for aar in "$target/aar/$kind"/*.aar; do
  [ -e "$aar" ] || continue
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
[ "$kind" = main ] || exit 0
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"}
