#!/usr/bin/env bash
# Packs src/main/res with Debian's aapt, the ids pinned to the committed R.java.
#  1. writes public.xml: a <public> entry (and an <item type="id">) for every R.java entry that res/ defines
#  2. aapt packs the manifest, res/ and the AARs' res/ into a resource apk for Robolectric, and writes the
#     AAR libraries' R classes (the app's own R.java is the committed one and is not replaced)
#  3. puts each AAR's classes.jar into the output folder (the test-only ones into the test output), since
#     Maven puts no AAR on a class path
#  4. writes com/android/tools/test_config.properties, which tells Robolectric where the apk is
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
res=$base/src/main/res
manifest=$base/src/main/AndroidManifest.xml
rjava=$base/src/main/java/com/evvotix/merlinwarehouse/R.java
out=$target/res-out
gen=$out/public-res/values
mkdir -p "$gen" "$out/r" "$out/test-config/com/android/tools" "$target/classes" "$target/generated-sources/aapt"

# 0. each AAR taken apart, for its classes.jar and res/
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/test-classes"
for f in "$target"/aar-files/*.aar; do
  unzip -qo "$f" -d "$target/aars/$(basename "$f" .aar)"
done
# the AARs that only the tests use (Robolectric's androidx.test) go onto the test class path alone
for f in "$target"/aar-test-files/*.aar; do
  [ -f "$target/aar-files/$(basename "$f")" ] && continue
  unzip -p "$f" classes.jar > "$target/aar-test.jar"
  unzip -qqo "$target/aar-test.jar" '*.class' -d "$target/test-classes"
done

# 1. what res/ defines, as "type/name" lines
defined=$out/defined.txt
{
  for dir in "$res"/*/; do
    type=$(basename "$dir"); type=${type%%-*}
    [ "$type" = values ] && continue
    for f in "$dir"*; do [ -f "$f" ] && n=$(basename "$f") && echo "$type/${n%%.*}"; done
  done
  cat "$res"/values*/*.xml 2>/dev/null | grep -oE '<(string|color|style|array|string-array|integer-array) name="[^"]+"' \
    | sed -E 's/<(string-array|integer-array)/<array/; s/<([a-z]+) name="([^"]+)"/\1\/\2/'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$res" | sed 's/@+id\//id\//'
} | sort -u > "$defined"

awk -v defs="$defined" '
  BEGIN { while ((getline l < defs) > 0) d[l] = 1
          print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
  /static final class/ { type = $5 }
  /public static final int/ { split($5, kv, "="); sub(";", "", kv[2]); key = type "/" kv[1]
    if (key in d) { if (type == "id") print "    <item type=\"id\" name=\"" kv[1] "\"/>"
                    print "    <public type=\"" type "\" name=\"" kv[1] "\" id=\"" kv[2] "\"/>" } }
  END { print "</resources>" }' "$rjava" > "$gen/public.xml"

# 2. aapt
sources=(-S "$out/public-res" -S "$res")
packages=()
for aar in "$target"/aars/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt (version 1) reads <id name="x"/> only in its older form <item type="id" name="x"/>
    # and Debian's framework-res.apk (Android 10) has no android:lStar (Android 12)
    find "$aar/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's/<id name="([^"]+)" *\/>/<item type="id" name="\1"\/>/g' {} +
    find "$aar/res" -name '*.xml' -exec sed -i -E '/<attr name="android:lStar"/d; s/android:lStar="[^"]*"//g' {} +
    sources+=(-S "$aar/res")
  fi
  if [ -f "$aar/AndroidManifest.xml" ] && [ -n "$(ls -A "$aar/res" 2>/dev/null)" -o -s "$aar/R.txt" ]; then
    packages+=("$(grep -oE 'package="[^"]+"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${packages[*]:-}")
rm -rf "$out/r"; mkdir -p "$out/r"
aapt package -f --auto-add-overlay --no-version-vectors -M "$manifest" "${sources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} -J "$out/r" -F "$out/resources.ap_"
rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt"
# Debian's aapt writes one R.java, the same for every package: one copy a library package
rfile=$(find "$out/r" -name R.java | head -n 1)
for p in "${packages[@]:-}"; do
  [ -n "$p" ] || continue
  mkdir -p "$target/generated-sources/aapt/${p//.//}"
  sed -E "s/^package [a-zA-Z0-9_.]+;/package $p;/" "$rfile" > "$target/generated-sources/aapt/${p//.//}/R.java"
done

# 3. the AARs' classes
for jar in "$target"/aars/*/classes.jar "$target"/aars/*/libs/*.jar; do
  [ -f "$jar" ] && unzip -qqo "$jar" '*.class' -d "$target/classes"
done

# 4. Robolectric's test config
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=com.evvotix.merlinwarehouse
PROPS
