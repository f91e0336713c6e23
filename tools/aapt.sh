#!/usr/bin/env bash
# Runs at Maven's initialize phase, after maven-dependency-plugin copied every AAR to target/aar-files/<groupId>.<artifactId>.aar.
#  0. unzips each into target/aar/<groupId>.<artifactId>/
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes, so javac/kotlinc/surefire see them
#  2. aapt (v1) links the app's res + every AAR's res against framework-res.apk:
#     R.java for com.tallario (+ R.txt) -> target/generated-sources/r, resources + assets -> target/app.ap_;
#     tools/gen_lib_r.py then writes R.java for every AAR package from its R.txt
#  3. writes com/android/tools/test_config.properties so Robolectric finds the resources and assets
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
AAR=$T/aar
GEN=$T/generated-sources/r
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=com.tallario
mkdir -p "$GEN" "$T/classes" "$T/merged-assets" "$T/test-classes/com/android/tools"

for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  [ -d "$AAR/$n" ] && [ "$AAR/$n" -nt "$f" ] && continue
  rm -rf "$AAR/$n"; mkdir -p "$AAR/$n"; unzip -qo "$f" -d "$AAR/$n"
  # aapt v1 rejects two things newer AARs write in values*.xml:
  #  <id name="x"/>  -> <item type="id" name="x"/>
  #  <attr format="float" name="android:alpha"/> inside declare-styleable (re-defining a framework attr) -> drop format
  if [ -d "$AAR/$n/res" ]; then
    find "$AAR/$n/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  fi
done

RES_ARGS=(-S "$BASE/src/main/res")
for d in "$AAR"/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
done
rm -rf "$T/classes/META-INF/versions" "$T/classes/module-info.class" "$T/classes/META-INF/MANIFEST.MF"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$T/merged-assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$T/merged-assets" \
  -I "$FRAMEWORK" -J "$GEN" --custom-package "$APP_PKG" --output-text-symbols "$T" \
  -F "$T/app.ap_"
# R for each AAR package: only the names in that AAR's R.txt, with the app's final ids
# (aapt's --extra-packages would copy the whole table into every package)
python3 "$BASE/tools/gen_lib_r.py" "$T/R.txt" "$GEN" "$AAR"/*/

# kotlinc class path: Maven's compile class path (+ android-all, scope provided) + target/classes (AAR classes)
printf -- '-classpath\n%s:%s\n' "$(cat "$T/compile-classpath.txt")" "$T/classes" > "$T/kotlinc-classpath.args"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/merged-assets
android_resource_apk=$T/app.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: $(( ${#RES_ARGS[@]} / 2 )) res dirs"
