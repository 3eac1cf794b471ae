#!/usr/bin/env bash
# Makes the hub stub's self-signed certificate for hub.example (a new key per build, none committed):
# DIR/hub-key.p12 is the stub's key store, DIR/hub.jks the trust store the app's JVM is given.
set -euo pipefail
dir=$1
[ -f "$dir/hub.jks" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias hub -keyalg RSA -keysize 2048 -validity 30 -dname CN=hub.example \
  -ext SAN=dns:hub.example -keystore "$dir/hub-key.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias hub -keystore "$dir/hub-key.p12" -storepass changeit -file "$dir/hub.cer"
keytool -importcert -alias hub -file "$dir/hub.cer" -keystore "$dir/hub.jks" -storetype PKCS12 \
  -storepass changeit -noprompt
