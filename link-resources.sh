#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied to target/aars, gathers their
# classes in target/aar-classes, links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ with R.java under target/generated-sources/r, and writes the test_config.properties
# that Robolectric reads to find them.
set -euo pipefail
t=target
rm -rf $t/aar $t/aar-classes $t/aar-assets $t/generated-sources/r $t/robolectric
mkdir -p $t/aar $t/aar-classes $t/aar-assets $t/generated-sources/r $t/robolectric/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d $t/aar-classes &>/dev/null; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." $t/aar-assets/; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -A $t/aar-assets -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dalverio.chalrm
PROPS
