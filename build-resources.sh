#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: unpacks the AARs Maven resolved (their classes into
# target/classes, or target/test-classes for test-scope ones) and packages the app's resources with
# theirs through Debian's aapt into target/resources.ap_, writing the R classes the libraries need.
# Usage: build-resources.sh "<main aars>" "<test aars>"
set -euo pipefail
cd "$(dirname "$0")"
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar" "$out/generated-sources/r" "$out/lstar"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=()
packages=()

unpack() { # aar file, classes folder
  local dir="$out/aar/$(basename "$1" .aar)"
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'; fi
  if [ "$2" = "$out/classes" ] && [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as items.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in $1; do unpack "$aar" "$out/classes"; done
for aar in ${2:-}; do unpack "$aar" "$out/test-classes"; done

# Debian's framework-res is API 29; androidx.core uses android:lStar (API 31). A one-attribute
# package named "android" declares it at its platform id.
mkdir -p "$out/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$out/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$out/lstar/res/values/attrs.xml"
aapt package -f -x -M "$out/lstar/AndroidManifest.xml" -S "$out/lstar/res" -F "$out/lstar/lstar.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -I "$out/lstar/lstar.apk" -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_"
