#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/ on the class path (runtime ones into target/classes,
# test-only ones into target/test-classes) and runs aapt over the app's and their resources, giving
# target/resources.ap_ and the libraries' R classes. The app keeps its own R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target gen=target/generated-sources/r
rm -rf "$t/aar" "$gen"
mkdir -p "$t/aar" "$gen" "$t/classes" "$t/test-classes"
res=() pkgs=()
for a in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
  n=$(basename "$a" .aar) out=$t/classes
  if [[ $a == */aar-test/* ]]; then
    [ -e "$t/aar-main/$n.aar" ] && continue
    out=$t/test-classes
  fi
  d=$t/aar/$n
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$gen" -F "$t/resources.ap_" --min-sdk-version 30 --target-sdk-version 34
rm "$gen/com/branenor/youarehere/R.java"
