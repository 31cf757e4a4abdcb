#!/bin/sh
# Runs in generate-sources (exec-maven-plugin). Inputs: AARs copied by maven-dependency-plugin
# to target/aars/main/*.aar and target/aars/test/*.aar. Does three things:
#  1. copies each AAR's classes.jar (and libs/*.jar) contents into target/classes (main AARs)
#     or target/test-classes (test-only AARs), so they are on the compile/test class paths
#     (works with Kotlin 2.2/2.4; Kotlin 1.7.21 does not see nested classes such as
#     RecyclerView.LayoutManager in its own output directory);
#  2. links app + library resources with aapt v1 into target/resources.ap_ and generates
#     R.java for the app package and every library package that has resources;
#  3. writes com/android/tools/test_config.properties for Robolectric.
# Usage: sh android-resources.sh <project basedir> <build directory>
set -eu
BASE=$1
OUT=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PACKAGE=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n 1)
GEN=$OUT/generated-sources/r

for tool in aapt jar; do
  command -v $tool >/dev/null || { echo "android-resources.sh: '$tool' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] || { echo "android-resources.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$GEN"
mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

extract_classes() { # <aar dir> <destination>
  for j in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF/MANIFEST.MF"
}

# unpack every AAR into a directory beside it (the dependency plugin cannot unpack .aar)
for a in "$OUT"/aars/main/*.aar "$OUT"/aars/test/*.aar; do
  [ -f "$a" ] || continue
  rm -rf "${a%.aar}" && mkdir -p "${a%.aar}" && (cd "${a%.aar}" && jar xf "$a")
done
# aapt v1 rejects a format on a framework attribute inside <declare-styleable>
# (constraintlayout 2.x: <attr format="float" name="android:alpha"/>): drop the format
for v in "$OUT"/aars/main/*/res/values*/*.xml; do
  [ -f "$v" ] && sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' "$v"
done

RES_ARGS="-S $BASE/src/main/res"
# stubs/res: resources that belong to the stand-in libraries in stubs/
if [ -d "$BASE/stubs/res" ]; then RES_ARGS="$RES_ARGS -S $BASE/stubs/res"; fi
EXTRA_PACKAGES=""
for d in "$OUT"/aars/main/*; do
  [ -d "$d" ] || continue
  extract_classes "$d" "$OUT/classes"
  if [ -d "$d/res" ]; then RES_ARGS="$RES_ARGS -S $d/res"; fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    EXTRA_PACKAGES="$EXTRA_PACKAGES:$pkg"
  fi
done
for d in "$OUT"/aars/test/*; do
  [ -d "$d" ] && extract_classes "$d" "$OUT/test-classes"
done

# app res first (it wins), then the libraries; --extra-packages: an R class for each library package
# (same ids), which the libraries' classes.jar reference; -m: one directory per package.
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" $RES_ARGS \
  --extra-packages "${EXTRA_PACKAGES#:}" \
  -J "$GEN" -F "$OUT/resources.ap_"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
