#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path and
# links src/main/res with the AARs' resources into the resource APK that Robolectric loads.
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

# Maven puts no AAR on a class path: unpack their jars (with META-INF/*.kotlin_module).
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
  case $aar in $T/aar/main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  dir=${aar%.aar}/
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
done

# aapt v1 can't read android-all 15's resources.arsc, and Debian's API 29 framework-res.apk
# can't link AndroidX core 1.7+ (android:lStar): link against API 33's, packed stored.
if [ ! -f $T/framework-res.apk ]; then
  rm -rf $T/framework && mkdir -p $T/framework
  unzip -qo $T/android-all-13.jar resources.arsc AndroidManifest.xml -d $T/framework
  (cd $T/framework && jar -c -0 -M -f ../framework-res.apk resources.arsc AndroidManifest.xml)
fi

# The app's res first (first wins), then each AAR's; aapt v1 rejects <id name="x"/> in values.
res=(-S src/main/res)
packages=(com.ralriro.platform_native_feature com.brisarel.cn.flu_native_webview)
for dir in $T/aar/main/*/; do
  [ -d "${dir}res" ] || continue
  find "${dir}res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "${dir}res")
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "${dir}AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -I $T/framework-res.apk \
  -F $T/resources.ap_ -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.example.glucose
PROPS
