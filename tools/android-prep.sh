#!/bin/bash
# Run by Maven (antrun, phase generate-sources) after dependency:copy-dependencies put the
# AARs in target/aar/main (compile/runtime scope) and target/aar/all (+ test scope).
# Makes:
#   target/classes/...            classes.jar + libs/*.jar of every main AAR
#   target/test-classes/...       the same for test-only AARs
#   target/generated-sources/r    R.java of the app and of every AAR package (same ids)
#   target/android/resources.ap_  resource apk (aapt v1) for Robolectric's binary resources mode
#   target/test-classes/com/android/tools/test_config.properties
# Needs Debian's aapt + android-framework-res, python3, javap (JDK).
set -euo pipefail
cd "$(dirname "$0")/.."
: "${PKG:?app package}" "${ANDROID_ALL:?path of the android-all jar}"
MIN_SDK=${MIN_SDK:-24}
TARGET_SDK=${TARGET_SDK:-34}
T=$PWD/target
A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "android-prep: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

# copy-dependencies never deletes: drop AARs of versions the pom no longer names
python3 - "$T/aar" <<'PY'
import os, re, sys
pom = open('pom.xml').read()
named = {'%s.%s-%s.aar' % m for m in re.findall(r'<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>', pom)}
for d in ('main', 'all'):
    for f in os.listdir(os.path.join(sys.argv[1], d)):
        if f not in named:
            os.remove(os.path.join(sys.argv[1], d, f))
PY
# up to date? (mvn clean, a changed pom/manifest/res/tools or a missing output re-runs it)
if [ -f "$A/stamp" ] && [ -f "$T/classes/${PKG//.//}/R.class" ] && [ -f "$A/resources.ap_" ] \
   && [ -z "$(find pom.xml src/main/AndroidManifest.xml src/main/res src/main/assets tools "$T/aar/all" -newer "$A/stamp" -print -quit 2>/dev/null)" ]; then
  echo "android-prep: up to date"; exit 0
fi

# ---- 1. unpack the AARs, classes onto the class paths ------------------------------------
rm -rf "$A/aar" "$A/res"
mkdir -p "$A/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar)
  unzip -q -o "$f" -d "$A/aar/$n"
  if [ -f "$T/aar/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$A/aar/$n/classes.jar" "$A/aar/$n"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
done
# a stand-in in stubs/sdk that takes the place of one class of a served AAR: drop the AAR's copy,
# so that the class compiled from the stand-in is the one on the class paths
( cd stubs/sdk && find . -name '*.java' ) | while read -r f; do rm -f "$T/classes/${f%.java}.class" "$T/classes/${f%.java}"\$*.class; done

# ---- 2. library res/ rewritten for aapt v1 -----------------------------------------------
python3 tools/aar-res-filter.py "$A/res" "$A"/aar/*

# ---- 3. shim 'android' package: API 30+ attrs/colors... with their real ids --------------
# aapt v1 only knows framework-res of API 29; libraries use android:lStar (API 31) and
# @android:color/system_* (API 31). The shim declares them (ids read from android-all's
# android.R) so aapt links them; at run time Robolectric's API 35 framework resolves them.
SHIM=$A/shim
if [ ! -f "$SHIM/shim.apk" ] || [ "$SHIM/shim.apk" -ot "$ANDROID_ALL" ]; then
  rm -rf "$SHIM"; mkdir -p "$SHIM/res/values" "$SHIM/cls"
  aapt dump resources "$FW" 2>/dev/null \
    | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$SHIM/fw.txt"
  ( cd "$SHIM/cls" && unzip -q -o "$ANDROID_ALL" 'android/R$*.class' )
  {
    echo '<resources>'
    for t in attr color dimen integer bool string; do
      javap -constants -cp "$SHIM/cls" "android.R\$$t" \
        | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \(-\{0,1\}[0-9]*\);/\1 \2/p' \
        | while read -r name id; do
            grep -qxF "$t/$name" "$SHIM/fw.txt" && continue
            hex=$(printf '0x%08x' "$id")
            case $t in
              attr) if [ "$name" = lStar ]; then f=float; else f='reference|color|dimension|float|integer|boolean|fraction|string'; fi
                    echo "<attr name=\"$name\" format=\"$f\"/>" ;;
              color) echo "<color name=\"$name\">#00000000</color>" ;;
              dimen) echo "<dimen name=\"$name\">0dp</dimen>" ;;
              integer) echo "<integer name=\"$name\">0</integer>" ;;
              bool) echo "<bool name=\"$name\">false</bool>" ;;
              string) echo "<string name=\"$name\"></string>" ;;
            esac
            echo "<public type=\"$t\" name=\"$name\" id=\"$hex\"/>"
          done
    done
    echo '</resources>'
  } > "$SHIM/res/values/values.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$SHIM/AndroidManifest.xml"
  aapt package -f -x -M "$SHIM/AndroidManifest.xml" -S "$SHIM/res" -F "$SHIM/shim.apk"
fi

# ---- 4. aapt: merge app + library res (app res first = highest priority): app R.java + resource apk --------------
S=(-S src/main/res)
for d in "$A"/res/*/res; do S+=(-S "$d"); done
# assets: the libraries' first, the app's over them (AAR manifests and assets are not merged otherwise)
rm -rf "$A/assets"; mkdir -p "$A/assets"
for d in "$A"/aar/*/assets; do [ -d "$d" ] && cp -r "$d"/. "$A/assets/"; done
[ -d src/main/assets ] && cp -r src/main/assets/. "$A/assets/"
ASSETS=(-A "$A/assets")
rm -rf "$A/rgen" "$T/generated-sources/r"; mkdir -p "$A/rgen"
# ResourceType warnings come from stacking the shim on framework-res: expected, filtered out
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  -M src/main/AndroidManifest.xml -I "$SHIM/shim.apk" -I "$FW" \
  "${S[@]}" "${ASSETS[@]}" \
  -J "$A/rgen" -F "$A/resources.ap_" 2>&1 \
  | { grep -vE 'ResourceType W|^$' || true; }
[ "${PIPESTATUS[0]}" = 0 ] || { echo "android-prep: aapt failed" >&2; exit 1; }

# ---- 5. R classes: the app's (all ids) and each library's (its R.txt symbols, merged ids),
#         compiled now so that kotlinc and javac both find them in target/classes
python3 tools/r-split.py "$A/rgen/${PKG//.//}/R.java" "$PKG" "$T/generated-sources/r" "$A"/aar/*
find "$T/generated-sources/r" -name R.java > "$A/r-sources.txt"
javac --release 17 -nowarn -encoding UTF-8 -d "$T/classes" @"$A/r-sources.txt"

# ---- 6. where Robolectric finds them ----------------------------------------------------------
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
echo "android_merged_assets=$A/assets" >> "$T/test-classes/com/android/tools/test_config.properties"
echo "android-prep: $(ls "$T"/aar/all/*.aar | wc -l) AARs unpacked, resources linked"
touch "$A/stamp"
