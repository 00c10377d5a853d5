#!/usr/bin/env bash
# Unpacks the AARs' classes and links their resources for the compiler and Robolectric.
set -e
cd target
mkdir -p aars gen classes test-classes/com/android/tools
res=() pkgs=()
for a in dependency/*.aar; do
  d=aars/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # aapt 1 rejects <id> tags in values.
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*>/<item type="id" name="\1"\/>/g' {} +
  res+=(-S "$d/res")
done
manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M "$manifest" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F linkkit.apk
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$manifest" "$PWD/linkkit.apk" \
  > test-classes/com/android/tools/test_config.properties
