#!/bin/sh
# Unpacks the androidx artifacts that maven-dependency-plugin copied to target/aar (classes into
# target/classes, test ones into target/test-classes) and builds the resource table with Debian's
# aapt, with the R classes of each aar; the app's own R.java is hand-written.
set -e
cd target
rm -rf r aar/x && mkdir -p classes test-classes r aar/x
res="" pkgs=""
for a in aar/main/* aar/test/*; do
  out=classes; case $a in aar/test/*) out=test-classes;; esac
  case $a in *.jar) unzip -qo $a -d $out; continue;; esac
  d=aar/x/$(basename $a .aar); unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $out
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ $out = classes ] || continue
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|' -e '/<attr name="android:lStar"/d' {} +
    res="$res -S $d/res"
  fi
  [ -s $d/R.txt ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages ${pkgs#:} -J r -F resources.ap_
rm r/gg/dalnoro/zerocontrol/R.java
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=gg.dalnoro.zerocontrol\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
