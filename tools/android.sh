#!/usr/bin/env bash
# Build step run by Maven (generate-sources): turns the AAR dependencies in target/aars into what kotlinc,
# javac and Robolectric read. Their classes go to target/classes; Debian's aapt makes the app's R and one R
# per library package from all resources (compiled here by javac into target/classes) and the resources apk;
# Robolectric finds that apk and the manifest through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
stamp=$T/android.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml "$T/aars" -newer "$stamp" | head -1)" ]; then
  exit 0
fi
rm -rf "$T/aar" "$T/gen-r"
mkdir -p "$T/aar" "$T/gen-r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class'
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31, above the framework-res here).
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' \
      -e '/<item name="android:lStar"/d' \
      -e 's/ android:lStar="[^"]*"//g'
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.tallevo.app$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen-r" --extra-packages "$extra" -F "$T/resources.apk"
find "$T/gen-r" -name R.java > "$T/gen-r/files.txt"
javac -nowarn -encoding UTF-8 -d "$T/classes" @"$T/gen-r/files.txt"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.tallevo.app
PROPS
touch "$stamp"
