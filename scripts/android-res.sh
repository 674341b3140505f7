#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, from the project's base directory:
#
#   scripts/android-res.sh APP_PACKAGE [EXTRA_R_PACKAGES]     (EXTRA_R_PACKAGES: a:b:c)
#
# Reads the AAR lists that maven-dependency-plugin:build-classpath wrote in initialize
# (target/aars-main.txt: compile+runtime AARs; target/aars-all.txt: all AARs, test ones too;
# each a ':'-separated list in Maven's dependency order), then
#   1. unpacks every AAR under target/aar/<artifact>-<version>/,
#   2. unpacks each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#      target/test-classes (test-only AARs), so kotlinc, javac and Surefire all see them,
#   3. rewrites the AAPT2-only syntax that aapt v1 rejects, in a copy of src/main/res and in
#      every AAR's res/,
#   4. runs Debian's aapt (Android 10, v1) over the app's res, then every main AAR's res
#      (the first -S wins on duplicates), writing R.java for APP_PACKAGE, EXTRA_R_PACKAGES and
#      the package of every AAR that has resources into target/generated-sources/r, and the
#      binary resource table into target/android/resources.ap_,
#   5. writes com/android/tools/test_config.properties into target/test-classes, which
#      Robolectric reads to load that resource table (binary resources mode).
set -euo pipefail

app_package=$1
extra_packages=${2:-}

base=$PWD
target=$base/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

# ':'-separated list (no trailing newline) -> one path a line
split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }
split "$target/aars-main.txt" > "$target/aars-main.lst"
split "$target/aars-all.txt" | { grep -vxF -f "$target/aars-main.lst" || true; } > "$target/aars-test.lst"

# start from empty class dirs so that no class of an AAR version no longer used survives
rm -rf "$target/aar" "$target/generated-sources/r" "$target/android" "$target/classes" "$target/test-classes"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/android"

# AAPT2-only syntax that aapt v1 rejects:
#  - <id name="x"/> in values ("Found tag id where item is expected")
#  - format="..." on an android: attr inside <declare-styleable> ("Attribute "android:x" has already been defined")
#  - @id/x used before the @+id/x that declares it ("No resource found that matches the given name")
sanitize_res() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr [^>]*name="android:/s/ format="[^"]*"//' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}

unpack() { # $1 = AAR file, $2 = where its classes go; prints the unpacked directory
  local dir
  dir=$target/aar/$(basename "$1" .aar)
  mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
  done
  if [ -d "$dir/res" ]; then sanitize_res "$dir/res"; fi
  echo "$dir"
}

cp -r "$base/src/main/res" "$target/android/res"
sanitize_res "$target/android/res"
res_args=(-S "$target/android/res")
packages=()
if [ -n "$extra_packages" ]; then IFS=':' read -r -a packages <<< "$extra_packages"; fi

while read -r aar; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    # an AAR's code names its own R class (e.g. androidx.appcompat.R), which the app build writes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done < "$target/aars-main.lst"

while read -r aar; do
  unpack "$aar" "$target/test-classes" > /dev/null
done < "$target/aars-test.lst"

extra=$(printf '%s\n' "${packages[@]}" | { grep -vxF "$app_package" || true; } | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -A "$base/src/main/assets" \
  "${res_args[@]}" \
  -J "$target/generated-sources/r" \
  --custom-package "$app_package" \
  --extra-packages "$extra" \
  -F "$target/android/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/android/resources.ap_
android_custom_package=$app_package
EOF
echo "aapt: linked $((${#res_args[@]} / 2)) res dirs; R classes for $app_package:$extra"
