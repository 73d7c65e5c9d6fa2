#!/bin/bash
# Prepares what the Android Gradle plugin would: unpacks the AAR dependencies that Maven copied to
# target/aars (their classes into target/classes), runs aapt over src/main/res and every AAR's res/
# (R classes into target/generated-sources/r, resources into target/resources.ap_), and tells
# Robolectric where the merged manifest and the resource apk are.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes/com/android/tools" "$T/generated-sources/r"
RES=()
PKGS=com.welteren.gcd10000:com.welteren.core.ui:com.welteren.opengles
[ -d src/main/res ] && RES+=(-S src/main/res)
for a in "$T"/aars/*.aar; do
	n=$(basename "$a" .aar)
	d="$T/aar/$n"
	if [ ! -d "$d" ]; then
		mkdir -p "$d" && (cd "$d" && unzip -qo "$a")
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && (cd "$T/classes" && unzip -qo "$j" -x 'META-INF/*' 2>/dev/null || true)
		done
	fi
	[ -d "$d/res" ] && RES+=(-S "$d/res")
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && [ -d "$d/res" ] && PKGS="$PKGS:$p"
done
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" "${ASSETS[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
	--extra-packages "$PKGS" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.welteren.c365
PROPS
