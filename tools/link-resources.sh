#!/usr/bin/env bash
# Links the app's resources with those of its Android libraries and Capacitor into the resource APK
# that Robolectric loads (Debian's aapt, linked against Debian's framework-res.apk), writes R for
# every library package, and puts each AAR's classes on the class path.
#   tools/link-resources.sh TARGET_DIR CAPACITOR_DIR
set -euo pipefail
target=$1
capacitor=$2
res=(-S src/main/res)
packages=com.getcapacitor.android
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo "$file" -d "$aar"
  # Kotlin's META-INF/*.kotlin_module files come along, so top-level functions are found.
  unzip -qo "$aar/classes.jar" -d "$target/classes"
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -d "$aar/res" ] || continue
  # aapt 1 reads neither the short <id/> form nor the android:lStar attribute of newer platforms.
  find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
  res+=(-S "$aar/res")
done
res+=(-S "$capacitor/res")

mkdir -p "$target/assets" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
cp -r "$capacitor/assets/." stubs/assets/. "$target/assets/"
# The application id differs from the R package, as BuildConfig says.
sed 's/package="com.obdanex.app"/package="com.obdanex.app.kiosk.qa"/' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
# Models are stored uncompressed (-0 tflite), so AssetManager.openFd can map them.
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" -0 tflite \
  --extra-packages "$packages" --rename-manifest-package com.obdanex.app.kiosk.qa \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The committed R.java pins the app's ids; aapt's copy of it goes.
rm "$target/generated-sources/r/com/obdanex/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.obdanex.app
PROPERTIES
