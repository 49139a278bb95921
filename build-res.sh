#!/usr/bin/env bash
# Maven's generate-sources step: unpacks each AAR dependency (its classes into target/classes, its
# res/ for aapt), compiles all resources with Debian's aapt into R.java and a resource APK, and
# writes the test_config.properties through which Robolectric finds that APK.
set -euo pipefail
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ]; then
    # Debian's aapt knows ids only as <item type="id">.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  if [ -f "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
rm -rf $t/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.apk
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
