#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs that Maven copied to target/aar (their classes into
# target/classes), runs Debian's aapt on the app's resources and theirs (R classes and
# target/resources.ap_), and tells Robolectric where those resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd); out=$root/target; aars=$out/aar; gen=$out/generated-sources/r
rm -rf "$gen" "$aars/x"
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$aars"/*.aar; do
    d=$aars/x/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
    --extra-packages "$extra"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.dorsator.voipcloud
PROPS
