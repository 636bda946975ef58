#!/bin/sh
# Run by exec-maven-plugin (phase generate-sources) from the project folder, after
# maven-dependency-plugin has copied every AAR to target/aar/<scope>/<artifact>-<version>.aar.
#  1. installs Debian's aapt and android-framework-res (Android 10 framework-res.apk) if missing;
#  2. puts each AAR's classes.jar on the class path: unzipped into target/classes
#     (compile/runtime AARs) or target/test-classes (test-only AARs such as androidx.test:monitor);
#  3. runs aapt once: R.java for this library and for every AAR package that has resources
#     (same ids everywhere), and target/resources.ap_, the resource APK Robolectric loads;
#  4. writes com/android/tools/test_config.properties, which points Robolectric at that APK.
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
need=""
{ command -v aapt >/dev/null 2>&1 && [ -f "$FW" ]; } || need="aapt android-framework-res"
command -v unzip >/dev/null 2>&1 || need="$need unzip"
if [ -n "$need" ]; then
  SUDO=""; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq $need >/dev/null
fi

T="$PWD/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
set --
pkgs=""
for aar in "$T"/aar/*/*.aar; do
  d="${aar%.aar}"
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  case "$aar" in
    "$T"/aar/test/*) unzip -qo "$d/classes.jar" -d "$T/test-classes"; continue ;;
    *) unzip -qo "$d/classes.jar" -d "$T/classes" ;;
  esac
  if [ -d "$d/res" ]; then
    # aapt (v1) knows <item type="id" name="x"/>, not aapt2's <id name="x"/> (lifecycle 2.6, savedstate 1.2)
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' {} +
    set -- "$@" -S "$d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $( [ -d src/test/res ] && echo -S src/test/res ) "$@" \
  -I "$FW" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.qiniu.qplayer2ext
PROPS
