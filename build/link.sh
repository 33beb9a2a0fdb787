#!/bin/sh
# Puts the AARs' classes on the class path and links the app's resources with Capacitor's and the
# AARs' by Debian's aapt, writing an R class for each library package and the apk Robolectric reads.
set -e
T=target
C=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/x $T/gen
mkdir -p $T/x $T/classes $T/gen $T/test-classes/com/android/tools
S=
P=
for a in $T/aar/*.aar; do
  d=$T/x/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $T/classes
  # aapt1 reads neither v31 folders, android:lStar nor the short id form.
  rm -rf $d/res/*-v31
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml -S src/main/res -S $C/res $S \
  -A src/main/assets -A $C/assets --auto-add-overlay --custom-package com.getcapacitor.android \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk
echo "android_resource_apk=$PWD/$T/app.apk" > $T/test-classes/com/android/tools/test_config.properties
