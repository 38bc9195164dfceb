#!/usr/bin/env bash
# Prepares this machine to stand in for the release server behind BuildConfig's
# KIOSK_UPDATE_MANIFEST_URL: a key and certificate for the feed's host (release-server.p12), a trust
# store holding that certificate (release-trust.p12, the start's javax.net.ssl.trustStore) and a
# hosts file pointing the host at loopback (hosts, the start's jdk.net.hosts.file).
#   tools/release-server-keys.sh TARGET_DIR
set -euo pipefail
target=$1
host=$(sed -n 's#.*KIOSK_UPDATE_MANIFEST_URL = "https://\([^/:]*\)[/:].*#\1#p' src/main/java/com/obdanex/app/BuildConfig.java)
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$host" > "$target/hosts"
[ -f "$target/release-trust.p12" ] && exit 0
keytool -genkeypair -keystore "$target/release-server.p12" -storepass kiosk-release -alias server -keyalg RSA \
  -keysize 2048 -validity 3650 -dname "CN=$host" -ext "SAN=dns:$host" 2>/dev/null
keytool -exportcert -keystore "$target/release-server.p12" -storepass kiosk-release -alias server -file "$target/release-server.crt" 2>/dev/null
keytool -importcert -noprompt -keystore "$target/release-trust.p12" -storepass kiosk-release -alias server \
  -file "$target/release-server.crt" 2>/dev/null
