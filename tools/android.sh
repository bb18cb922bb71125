#!/bin/bash
# What the Android Gradle plugin would do, for Maven: unpacks the AARs' classes onto the class paths,
# builds the resource apk and the R classes with Debian's aapt, and writes BuildConfig.
# Usage: tools/android.sh <project dir> <build dir> <debug true|false>
set -euo pipefail
base=$1; t=$2; debug=$3
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/gen" "$t/aar-res"

unpack() { # <aar> <class dir>
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' -d "$2"
  done
  rm -rf "$tmp"
}

packages=()
res=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$t/classes"
  out=$t/aar-res/$name
  rm -rf "$out"; mkdir -p "$out"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
  [ -s "$out/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  if [ -d "$out/res" ]; then
    # aapt 1 reads framework-res of API 29: no <id name=…/> shorthand, no newer attributes.
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$out/res")
  fi
done
for aar in "$t"/test-aars/*.aar; do unpack "$aar" "$t/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$t/gen"; mkdir -p "$t/gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  --custom-package app.rosetta.tv --extra-packages "$extra" \
  -F "$t/resources.ap_" -J "$t/gen"

mkdir -p "$t/gen/app/rosetta/tv"
cat > "$t/gen/app/rosetta/tv/BuildConfig.java" <<JAVA
package app.rosetta.tv;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String APPLICATION_ID = "app.rosetta.tv";
}
JAVA
find "$t/gen" -name '*.java' > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"

# Robolectric reads the manifest, resources and assets from this apk.
printf 'android_resource_apk=%s\nandroid_custom_package=app.rosetta.tv\n' "$t/resources.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
