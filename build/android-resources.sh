#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class paths, links the app's and the
# AARs' resources with Debian's aapt, makes the libraries' R classes, checks that every number in the
# committed R.java matches aapt's, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/unpacked" "$T/generated-sources/aapt"
mkdir -p "$T/aar/unpacked" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar/unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

# aapt1 (Android 10) does not read four constructs of these newer AARs: rewrite the unpacked copies.
find "$T/aar/unpacked" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
  -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' \
  -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
  -e 's|<attr format="[^"]*" \(name="android:[^"]*"\)|<attr \1|g'
find "$T/aar/unpacked" -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's|"@id/|"@+id/|g'

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${res_args[@]}" \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"

# The committed R.java is the app's R: keep aapt's own out of the sources, but hold it to R.java's numbers.
mv "$T/generated-sources/aapt/com/talbevio/android/R.java" "$T/aapt-R.java"
awk '
  function hex(s,   n, i) { n = 0; for (i = 3; i <= length(s); i++) n = n * 16 + index("0123456789abcdef", substr(s, i, 1)) - 1; return n }
  FNR == 1 { file++ }
  /static final class/ { cls = $0; sub(/.*class /, "", cls); sub(/[ {].*/, "", cls) }
  file == 1 && /public static int [A-Za-z_0-9]+=0x/ {
    split($0, kv, "="); name = kv[1]; sub(/.* /, "", name); num = kv[2]; sub(/;.*/, "", num)
    aapt[cls "." name] = hex(num)
  }
  file == 2 && /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
    name = $4; num = $6; sub(/;/, "", num)
    if ((cls "." name) in aapt && aapt[cls "." name] != num) {
      printf "R.%s.%s: R.java says %d, aapt gave %d\n", cls, name, num, aapt[cls "." name]; bad = 1
    }
  }
  END { exit bad }
' "$T/aapt-R.java" src/main/java/com/talbevio/android/R.java

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.talbevio.android
EOF
