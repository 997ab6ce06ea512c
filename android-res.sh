#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied to target/aar, puts their
# classes into target/classes, and links the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/app.ap_ (read by Robolectric) and the R classes.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/assets && mkdir -p $t/aar-x $t/assets $t/classes $t/generated-sources/r
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -n "$(ls "$d"/res 2>/dev/null)" ]; then
    res+=(-S "$d"/res)
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml)
  fi
done
# aapt v1 reads neither <id name=> nor android:lStar in the AARs' values
find $t/aar-x -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --debug-mode --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -J $t/generated-sources/r --extra-packages $pkgs
# the app's own R stays src/main/java/ru/miterix/messenger/R.java
rm $t/generated-sources/r/ru/miterix/messenger/R.java
