#!/usr/bin/env bash
# Called by maven-antrun-plugin in the generate-sources phase, after
# maven-dependency-plugin:copy-dependencies has copied every AAR into
# target/aar/<scope>/<groupId>.<artifactId>.aar.
#  1. unpacks each AAR to target/aar/unpacked/<groupId>.<artifactId>/
#  2. extracts its classes.jar (and libs/*.jar) into target/classes
#     (compile scope) or target/test-classes (test scope), so Maven's
#     compile and test class paths see them
#  3. runs aapt over the app's manifest and res/ plus every library's res/,
#     writing R.java for the app package and every library package that has
#     resources (target/generated-sources/r) and the resources apk that
#     Robolectric loads (target/android/resources.apk).
set -euo pipefail

BASEDIR=${1:?usage: android-prepare.sh BASEDIR BUILD_DIR}
TARGET=${2:?usage: android-prepare.sh BASEDIR BUILD_DIR}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$TARGET/aar
UNPACKED=$AAR_DIR/unpacked
GEN_DIR=$TARGET/generated-sources/r
APK=$TARGET/android/resources.apk

command -v aapt >/dev/null 2>&1 || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null 2>&1 || { echo "unzip not found: apt-get install -y unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$UNPACKED" "$GEN_DIR"
mkdir -p "$UNPACKED" "$GEN_DIR" "$(dirname "$APK")" "$TARGET/classes" "$TARGET/test-classes"

res_args=()
packages=()
asset_dirs=()
for scope_dir in "$AAR_DIR"/*/; do
  scope=$(basename "$scope_dir")
  [ "$scope" = unpacked ] && continue
  case "$scope" in
    test) classes_out=$TARGET/test-classes ;;
    *)    classes_out=$TARGET/classes ;;
  esac
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$UNPACKED/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes_out"
    done
    # Only main (non-test) libraries take part in resource linking.
    [ "$scope" = test ] && continue
    [ -d "$dir/assets" ] && asset_dirs+=("$dir/assets")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

app_args=(-S "$APP_RES")
# aapt takes one assets folder: the libraries' assets (the date picker's font) merged with the app's, which win.
ASSETS=$TARGET/android/assets
rm -rf "$ASSETS" && mkdir -p "$ASSETS"
for dir in "${asset_dirs[@]}" "$APP_ASSETS"; do
  [ -d "$dir" ] && cp -r "$dir"/. "$ASSETS"/
done
[ -n "$(ls -A "$ASSETS")" ] && app_args+=(-A "$ASSETS")
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi

set -x
aapt package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${app_args[@]}" \
  "${res_args[@]}" \
  "${extra[@]}" \
  -J "$GEN_DIR" \
  -F "$APK"
