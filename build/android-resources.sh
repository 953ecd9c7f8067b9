#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class path, links the app's resources with aapt into R
# classes and target/resources.ap_, tells Robolectric where they are, and makes the stand-in
# server's self-signed certificate. Argument: framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
fw=$1
t=$PWD/target
rm -rf "$t/aar-x"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"
res=() pkgs=()
for scope in main test; do
  out=$t/classes
  [ "$scope" = test ] && out=$t/test-classes
  for aar in "$t"/aar/"$scope"/*/*.aar; do
    d=$t/aar-x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qqo "$jar" -d "$out"
    done
    [ "$scope" = main ] || continue
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    [ -d "$d/res" ] || continue
    res+=(-S "$d/res")
    # aapt 10 rejects three forms that newer tools accept.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:\([^"]*\)"|<attr name="android:\1"|g' \
      -e 's|<attr name="android:\([^"]*\)" format="[^"]*"|<attr name="android:\1"|g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's|="@id/|="@+id/|g' {} +
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res[@]}" -A "$t/assets" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.draravia.bishanstory
PROPS
[ -f "$t/stub.p12" ] || keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=smalltown.example -ext SAN=dns:smalltown.example,dns:app.example \
  -keystore "$t/stub.p12" -storetype PKCS12 -storepass stubpass -keypass stubpass >/dev/null 2>&1
