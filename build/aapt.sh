#!/usr/bin/env bash
# Unpacks the AARs Maven copied, compiles the app's and the AARs' resources with Debian's aapt into
# R classes and target/resources.ap_, and puts the AARs' classes on the class paths.
# Called by the pom (generate-sources) with the framework-res.apk path as $1.
set -e
T=target
if [ -f $T/resources.ap_ ] && [ -d $T/generated-sources/r ] && [ -f $T/classes/androidx/core/app/ComponentActivity.class ] \
   && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml build -newer $T/resources.ap_ | head -1)" ]; then
  echo 'resources up to date'; exit 0
fi
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-aar-classes
pkgs=''; res=''
for a in $(find $T/aars -name '*.aar' | sort); do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*'; fi
  for j in $d/libs/*.jar; do if [ -f $j ]; then unzip -qo $j -d $T/classes -x 'META-INF/*'; fi; done
done
# Robolectric brings AARs too (androidx.test:monitor and friends): their classes go to the tests.
for a in $(find $T/test-aars -name '*.aar' | sort); do
  if [ -n "$(find $T/aars -name $(basename $a))" ]; then continue; fi
  d=$T/aar-x/test-$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/test-aar-classes -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res $res -J $T/generated-sources/r --extra-packages ${pkgs#:} -F $T/resources.ap_
