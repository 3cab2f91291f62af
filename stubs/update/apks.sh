#!/usr/bin/env bash
# Makes the stand-in update server's files (Maven, process-test-resources): the app's resource APK
# (target/resources.apk, made by aapt) aligned and signed with apksigner twice, with two keys made
# here, never committed: target/update/app/obbevel.apk with the key the installed app is signed
# with, target/update/app/outra-chave.apk with another one.
set -euo pipefail
t=target/update
rm -rf "$t" && mkdir -p "$t/app"
zipalign -f 4 target/resources.apk "$t/alinhado.apk"
for nome in obbevel outra-chave; do
  keytool -genkeypair -keystore "$t/$nome.p12" -storetype PKCS12 -storepass senha-local \
    -alias app -keyalg RSA -keysize 2048 -validity 365 -dname "CN=$nome stand-in" >/dev/null 2>&1
  apksigner sign --ks "$t/$nome.p12" --ks-pass pass:senha-local --v4-signing-enabled false \
    --out "$t/app/$nome.apk" "$t/alinhado.apk"
done
