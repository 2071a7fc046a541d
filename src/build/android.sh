#!/usr/bin/env bash
# Build glue: unpacks the AARs that maven-dependency-plugin copied to target/aars (their classes go to
# target/classes, Robolectric's own test AARs to target/test-classes), makes R with Debian's aapt for
# the app and every library package, and writes the resource apk and test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target; gen=$t/generated-sources/r; fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res "$gen"
res=(-S src/main/res); pkgs=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar-res/$name
  case $name in androidx.test.*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out -x 'META-INF/*'; done
  fi
  [ "$out" = $t/test-classes ] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $fw "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$gen" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zenletix.hdcustomizer
PROPS
