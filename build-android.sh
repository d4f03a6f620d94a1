#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AARs' classes on the class path, makes R and the
# resource package (resources.ap_) with Debian's aapt, the OpenCV natives for this machine, and
# the test_config.properties through which Robolectric finds the manifest and resources.
# $1: openpnp's OpenCV jar.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target X=$PWD/target/aar-x FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/natives" "$T/lstar/res/values"
# Kotlin compiles src/main/java less Network.kt (an older copy of Tools.kt's FTP functions, kept out
# of the build), through links in target/kotlin-src
rm -rf "$T/kotlin-src"
(cd src/main/java && find . -type f ! -name Network.kt) | while read -r f; do
  mkdir -p "$T/kotlin-src/$(dirname "$f")"; ln -s "$PWD/src/main/java/$f" "$T/kotlin-src/$f"
done
res=() pkgs=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for aar in "$T"/aars/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar)
    if [ ! -e "$d/.done" ]; then
      mkdir -p "$d"; unzip -qo "$aar" classes.jar AndroidManifest.xml R.txt 'res/*' 'libs/*' -d "$d" 2>/dev/null || true
      case $d in
        */opencv-*) unzip -qo "$d/classes.jar" 'org/opencv/android/*' -x 'org/opencv/android/Utils*' -d "$dest" ;;
        *) for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x META-INF/MANIFEST.MF -d "$dest"; done ;;
      esac
      [ -d "$d/res" ] && find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' {} +
      touch "$d/.done"
    fi
    [ $scope = main ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -n "$pkg" ] && [ "$pkg" != androidx.viewpager ] && { [ -d "$d/res" ] || [ -s "$d/R.txt" ]; }; then pkgs+=("$pkg"); fi
  done
done
# android:lStar (API 31) is unknown to Debian's API-29 framework-res: a tiny framework package adds it
echo '<manifest package="android"/>' > "$T/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar/lstar.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FW" -I "$T/lstar/lstar.apk" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_" \
  2> >(grep -v 'ResourceType W' >&2)
case $(uname -m) in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
rm -f "$T"/natives/*.so
unzip -qo -j "$1" "nu/pattern/opencv/linux/$arch/libopencv_java*.so" -d "$T/natives"
mv -f "$T"/natives/libopencv_java[0-9]*.so "$T/natives/libopencv_java4.so"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.obrirel.escv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
