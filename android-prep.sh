#!/usr/bin/env bash
# Android steps Maven cannot do, run by maven-antrun-plugin in `initialize` (after copy-dependencies put the AARs in target/aars):
#  1. AAR classes.jar (+ libs/*.jar) unzipped into target/classes, so kotlinc, javac and surefire see them;
#  2. aapt (v1, Debian) packages src/main/res + every AAR's res/ into target/android/app.ap_;
#     src/main/res/values/public.xml pins the ids of the committed R.java;
#  3. R classes for every library package (same ids as the .ap_) compiled into target/classes;
#  4. com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
cd "$(dirname "$0")"
T=target; A=$T/android; FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $MANIFEST | head -1)
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then   # Debian packages, amd64 and arm64
  [ "$(id -u)" = 0 ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res; } >&2
fi
rm -rf $A; mkdir -p $A/aar $A/gen $A/r $T/classes $T/test-classes/com/android/tools
# unzip, quietly; 11 = "some listed name not in this archive", which is fine here
x() { local r=0; unzip -qqo "$@" 2>/dev/null || r=$?; [ $r -eq 0 ] || [ $r -eq 11 ] || { echo "unzip $* failed ($r)" >&2; exit 1; }; }
S=(); P=()
for f in $(find $T/aars -name '*.aar' | sort); do
  d=$A/aar/$(basename "$f" .aar)
  x "$f" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then x "$j" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt v1 (API 29 framework) chokes on <id name=.../> and on android:lStar (API 31): rewrite / drop them
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    S+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
# aapt v1 knows the API 29 framework only: its copy of the manifest drops the two newer attributes (Robolectric reads the full one)
sed -E 's/android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' $MANIFEST > $A/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $A/AndroidManifest.xml -S src/main/res "${S[@]}" -I $FW -F $A/app.ap_ -J $A/gen
# Debian's aapt writes every --extra-packages R.java to the same file, so copy the app's R per library package instead
for p in "${P[@]}"; do
  mkdir -p $A/r/${p//.//}
  sed "s/^package $APP_PKG;/package $p;/" $A/gen/R.java > $A/r/${p//.//}/R.java
done
javac -nowarn -encoding UTF-8 -d $T/classes $(find $A/r -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$A/app.ap_
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $((${#S[@]} / 2)) res dirs, ${#P[@]} library R classes, $A/app.ap_"
