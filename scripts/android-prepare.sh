#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the support library AARs, puts their classes
# on the class path (target/classes), and has Debian's aapt make R and the binary resource table that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
	d="$t/aar-x/$(basename "$aar" .aar)"
	unzip -qo "$aar" -d "$d"
	# exit 11: a classes.jar that holds nothing but META-INF (support-v4)
	[ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' || [ $? = 11 ]; }
	[ -d "$d/res" ] && res+=(-S "$d/res")
	[ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fensanex.zouhair_bahaoui
PROPS
