#!/usr/bin/env bash
# Makes a release folder for the release server stand-in (kiosk.release.folder): FOLDER/qa/manifest.json
# listing one release, and FOLDER/qa/kiosk-VERSION.apk, an APK with the app's id, that version code and
# a lib/ABI/ entry, signed by FOLDER/signer.p12 (made on first use). FOLDER/signer.crt is that signing
# certificate, to give the start as the installed app's (kiosk.update.signer).
#   tools/make-release.sh FOLDER VERSION_CODE [ABI]
set -euo pipefail
folder=$1
version=$2
abi=${3:-arm64-v8a}
host=$(sed -n 's#.*KIOSK_UPDATE_MANIFEST_URL = "https://\([^/:]*\)[/:].*#\1#p' src/main/java/com/obdanex/app/BuildConfig.java)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$folder/qa" "$work/lib/$abi"
[ -f "$folder/signer.p12" ] || keytool -genkeypair -keystore "$folder/signer.p12" -storepass kiosk-release -alias release \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Kiosk release" 2>/dev/null
keytool -exportcert -keystore "$folder/signer.p12" -storepass kiosk-release -alias release -file "$folder/signer.crt" 2>/dev/null
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.obdanex.app.kiosk.qa"
    android:versionCode="$version" android:versionName="1.$version-kiosk-qa">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
    <application android:label="Kiosk" />
</manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
printf 'native code' > "$work/lib/$abi/libkiosk.so"
(cd "$work" && zip -q unsigned.apk "lib/$abi/libkiosk.so")
apk="$folder/qa/kiosk-$version.apk"
apksigner sign --ks "$folder/signer.p12" --ks-pass pass:kiosk-release --v4-signing-enabled false --out "$apk" "$work/unsigned.apk"
cat > "$folder/qa/manifest.json" <<JSON
{"schemaVersion": 1, "releases": [{"packageName": "com.obdanex.app.kiosk.qa", "channel": "qa",
  "versionName": "1.$version-kiosk-qa", "versionCode": $version, "minimumSdk": 24, "abis": ["$abi"],
  "apkUrl": "https://$host/qa/kiosk-$version.apk", "sha256": "$(sha256sum "$apk" | cut -d' ' -f1)",
  "sizeBytes": $(stat -c %s "$apk"), "notes": "Release $version"}]}
JSON
