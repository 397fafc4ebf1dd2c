#!/usr/bin/env bash
# Build step run by Maven (process-sources): kotlinc can't read AARs, and R is made by aapt.
# 1. unzips each AAR (copied to target/aar by Maven)'s classes.jar (and libs/*.jar) into target/classes, test-only ones into target/test-classes;
# 2. makes R for the app and every library with resources in one aapt run, and compiles it into target/classes.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/tmp"

unjar() { # dir-of-aar into-folder
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
if [ ! -f "$t/aar/.unpacked" ] || [ "$base/pom.xml" -nt "$t/aar/.unpacked" ]; then
  for scope in main test; do
    for aar in "$t/aar/$scope"/*.aar; do
      unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' R.txt AndroidManifest.xml -d "${aar%.aar}" 2>/dev/null || true
    done
  done
  for d in "$t"/aar/main/*/; do unjar "$d" "$t/classes"; done
  for d in "$t"/aar/test/*/; do
    [ -d "$t/aar/main/$(basename "$d")" ] || unjar "$d" "$t/test-classes"
  done
  touch "$t/aar/.unpacked"
fi

# Library resources, with the fixes aapt 10 needs (its framework lacks API 31's system colours).
rm -rf "$t/aar-res" "$t/gen"; mkdir -p "$t/aar-res" "$t/gen"
res_args=(-S "$base/src/main/res")
packages=()
for d in "$t"/aar/main/*/; do
  name=$(basename "$d")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$t/aar-res/$name"
    res_args+=(-S "$t/aar-res/$name")
  fi
done
find "$t/aar-res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>##g' \
  -e 's#@android:color/system_[a-z0-9_]+#\#FF808080#g'
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" "${res_args[@]}" \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" -F "$t/resources.ap_" -J "$t/gen" \
  $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets")

# ColorStateListItem_android_lStar is gone with the dropped attr: it points at core's own lStar.
core_r="$t/gen/androidx/core/R.java"
if [ -f "$core_r" ]; then
  idx=$(grep -oE 'ColorStateListItem_lStar *= *[0-9]+' "$core_r" | grep -oE '[0-9]+$' || true)
  [ -n "$idx" ] && sed -i -E "/ColorStateListItem_lStar *=/a\\        public static final int ColorStateListItem_android_lStar = $idx;" "$core_r"
fi
find "$t/gen" -name R.java > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"
