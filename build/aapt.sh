#!/bin/bash
# Unpacks each AAR, puts its classes.jar's classes in the output directory (on both class paths),
# then runs Debian's aapt over the app's res and each AAR's res: writes R.java for the app and
# every AAR package, and the binary resource package Robolectric loads.
# Usage: aapt.sh <AAR files dir> <unpack dir> <classes dir> <R sources dir> <resources.ap_ path>
set -e
cd "$(dirname "$0")/.."
files="$1"; aars="$2"; classes="$3"; rdir="$4"; apk="$5"
args=(); pkgs=()
mkdir -p "$classes" "$rdir"
for f in "$files"/*.aar; do
  d="$aars/$(basename "$f" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
    # aapt v1 reads neither <id> tags nor formats given again to android: attributes.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    # nor ids that a layout names before it declares them.
    [ -d "$d/res" ] && find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$rdir" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$apk"
