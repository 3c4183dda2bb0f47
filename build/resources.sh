#!/usr/bin/env bash
# Compiles the app's resources together with those of its AARs through Debian's aapt 1, which writes
# gov.ambvt.axxuvc.R and the libraries' R classes with one set of ids, puts the AARs' classes on the
# main and test class paths, and writes the config through which Robolectric finds the resources.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
fixed=$target/aar-res
rm -rf "$gen" "$fixed" "$target/aar-unpacked"
mkdir -p "$gen" "$fixed" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  mkdir -p "$target/aar-unpacked/$(basename "$(dirname "$file")")/$(basename "$file" .aar)"
  (cd "$target/aar-unpacked/$(basename "$(dirname "$file")")/$(basename "$file" .aar)" && jar xf "$file")
done
resources=()
packages=()
for aar in "$target"/aar-unpacked/aar/*/; do
  name=$(basename "$aar")
  if [ -f "$aar/classes.jar" ]; then (cd "$target/classes" && jar xf "$aar/classes.jar"); fi
  if [ -d "$aar/res" ]; then
    cp -r "$aar/res" "$fixed/$name"
    # aapt 1 refuses <id name="x"/> and androidx.core's API 31 attribute android:lStar.
    find "$fixed/$name" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    resources+=(-S "$fixed/$name")
  fi
  package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -s "$aar/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done
for aar in "$target"/aar-unpacked/aar-test/*/; do (cd "$target/test-classes" && jar xf "$aar/classes.jar"); done
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${resources[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -A "$base/src/main/assets" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=gov.ambvt.axxuvc
PROPERTIES
