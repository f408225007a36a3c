#!/usr/bin/env bash
# The Android build steps that Maven lacks (run by the pom in generate-sources): puts the AARs'
# classes on the class path and, with Debian's aapt, builds target/resources.ap_ (the app's
# manifest, resources and assets with the AARs' resources) and the libraries' R classes.
set -euo pipefail
T=target; X=$T/aar; G=$T/generated-r
rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes"
res=(); pkgs=()
for a in "$T"/aars/*.aar; do
  d=$X/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither API 30+ folders nor <id name=..> nor android:lStar (missing in its framework)
    find "$d/res" -maxdepth 1 -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#; /<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx androidx.appcompat | paste -sd:)
aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$G" \
  --custom-package androidx.appcompat --extra-packages "$extra"
# core reads ColorStateListItem_android_lStar: give it the index of ColorStateListItem_lStar
core=$G/androidx/core/R.java
i=$(grep -oE 'ColorStateListItem_lStar *= *[0-9]+' "$core" | grep -oE '[0-9]+$')
sed -i "s#public static int ColorStateListItem_lStar#public static int ColorStateListItem_android_lStar=$i;\n&#" "$core"
javac -nowarn -d "$T/classes" $(find "$G" -name '*.java')
