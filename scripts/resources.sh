#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that target/aars holds into
# target/classes, makes R with Debian's aapt from the manifest, src/main/res and the AARs' res,
# and writes the config through which Robolectric finds those resources.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-res target/r
mkdir -p target/aar-res target/classes target/r target/assets target/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects three things in the libraries' values: mend them before linking.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 24 -M src/main/AndroidManifest.xml \
  "${res[@]}" -I "$framework" --extra-packages "$extra" -J target/r -F target/res.apk
find target/r -name R.java -print0 | xargs -0 javac -nowarn -d target/classes
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$base/target/res.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/target/assets
android_custom_package=im.arena.basiccard
EOF
