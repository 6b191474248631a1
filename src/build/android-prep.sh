#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs:
#   target/android/aar-main/*.aar  (compile+runtime scope)   target/android/aar-all/*.aar (test scope = all)
# 1. unpacks every AAR; its classes.jar (+ libs/*.jar) go into target/classes (main) or target/test-classes (test-only)
# 2. runs aapt on src/main/res + every AAR's res/ -> R.java for every AAR package, and a resource apk whose
#    app ids are checked against the committed R.java (which stays the app's R class)
# 3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
target=$(realpath "$1"); basedir=$(realpath "$2"); pkg=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found (apt-get install android-framework-res)" >&2; exit 1; }

and=$target/android
rm -rf "$and/x" "$target/generated-sources/aapt"
mkdir -p "$and/x" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

# attributes this (API 29) framework-res.apk knows; AAR resources that use newer android: attributes
# (e.g. android:lStar, API 31) are stripped of them, as aapt would otherwise refuse the whole build
export FW_ATTRS=$and/framework-attrs.txt
aapt dump resources "$FRAMEWORK_RES" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$FW_ATTRS"

res_args=(); extra_pkgs=()
for aar in "$and"/aar-all/*.aar; do
  name=$(basename "$aar" .aar); dir=$and/x/$name
  mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  if [ -f "$and/aar-main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -f "$out/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # AARs are built for aapt2; aapt (v1) does not know <id name=".."/>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/values*/*.xml' -exec perl -i -ne 'BEGIN { open F, "<", $ENV{FW_ATTRS}; %k = map { chomp; ($_, 1) } <F> }
      if ((m{^\s*<attr name="android:(\w+)"\s*/>\s*$} || m{^\s*<item name="android:(\w+)">[^<]*</item>\s*$}) && !$k{$1}) { print STDERR "aapt-compat: dropped android:$1 from $ARGV\n"; next }
      print' {} +
    res_args+=(-S "$dir/res")
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$pkg" ] && extra_pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)

cmd=(aapt package -f -m --auto-add-overlay
     -M "$basedir/src/main/AndroidManifest.xml"
     -S "$basedir/src/main/res" "${res_args[@]}"
     -I "$FRAMEWORK_RES"
     -J "$target/generated-sources/aapt"
     -F "$and/resources.ap_"
     --extra-packages "$extra")
echo "${cmd[*]}" > "$and/aapt-command.txt"
"${cmd[@]}"

# The committed R.java stays the app's R class: the ids aapt gave must be exactly its ids.
gen=$target/generated-sources/aapt/${pkg//.//}/R.java; own=$basedir/src/main/java/${pkg//.//}/R.java
ids() { grep -oE 'class [a-z]+|int [A-Za-z0-9_]+ *= *0x[0-9a-f]+' "$1" | awk '/^class/ {t=$2; next} {gsub(/ /, ""); print t "." substr($0, 4)}' | sort; }
missing=$(comm -23 <(ids "$own") <(ids "$gen"))
[ -z "$missing" ] || { echo "resource ids differ from R.java: $missing" >&2; exit 1; }
rm -f "$gen"

mkdir -p "$and/assets" "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_merged_resources=$basedir/src/main/res
android_merged_assets=$and/assets
android_resource_apk=$and/resources.ap_
android_custom_package=$pkg
EOF
