#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root, after the AARs are copied to target/aar.
# Unpacks each AAR's classes.jar into target/classes (main AARs) or target/test-classes (test-only),
# and builds with Debian's aapt the resource table and the libraries' R classes that Robolectric needs.
set -euo pipefail
t=target; a=$t/aar; r=$t/generated-sources/r
rm -rf "$a/x" "$r"; mkdir -p "$a/x" "$r" "$t/classes" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for f in "$a"/all/*.aar; do
  n=$(basename "$f" .aar); d=$a/x/$n
  unzip -qo "$f" -d "$d"
  if [ -e "$a/main/$n.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name="x"/> nor android:lStar, which API 29's framework lacks.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$r" -F "$a/app.apk" "${res[@]}" --extra-packages "$extra"
echo "android_resource_apk=$PWD/$a/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
