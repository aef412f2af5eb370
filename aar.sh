#!/bin/bash
# Unpacks the support library's AARs (their classes onto the class paths) and makes R and the
# resource apk, which Robolectric finds through test_config.properties, with Debian's aapt.
set -e
cd target
res=() packages=
for aar in aar/*/*.aar; do
  dir=aarx/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in aar/test/*) classes=test-classes ;; *) classes=classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
mkdir -p gen test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J gen -F res.apk
echo "android_resource_apk=$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
