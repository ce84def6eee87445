#!/usr/bin/env bash
# Joins the AARs (copied to target/aar by the dependency plugin) to the build:
# their classes onto the class path, their res with the app's and Capacitor's
# into target/app.ap_ (the resource APK that Robolectric loads), and R.java for
# Capacitor and each AAR package. The app's own R.java files are hand-written.
set -eu
cap=$1
t=target
mkdir -p $t/classes $t/generated-sources/r $t/assets
pkgs=() res=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  unzip -qo "$a" classes.jar R.txt AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt v1 takes ids only as <item type="id" name="x"/>
  grep -rlZ '<id name=' "$d/res" | xargs -0 -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g'
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$cap/res" "${res[@]}" -A $t/assets -F $t/app.ap_ \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
