#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), links the app's resources with those of its AARs (unpacked by Maven into target/aars) using
# Debian's aapt, writes R for the app and for every AAR package, and tells Robolectric where the
# linked resources are. Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p "$t/classes"
for a in "$t"/aars/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "../$(basename "$a")")
  # aapt reads ids declared as <item type="id">, not aapt2's <id> tag.
  # Debian's framework-res predates android:lStar (API 31), so that styleable entry is left out.
  [ -d "$d/res/values" ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' "$d"/res/values/*.xml
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$t/classes" && jar xf "$OLDPWD/$j")
  done
done
rm -rf "$t/classes/META-INF"
args=(-S src/main/res)
pkgs=()
for d in "$t"/aars/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -A src/main/assets -I "$1" -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${args[@]}"
root=$(pwd)
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$t/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.elrobex.tv
PROPS
