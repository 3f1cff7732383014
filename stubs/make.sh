#!/usr/bin/env bash
# Makes, under target/stubs, what the server stand-in (stubs/java/info/syvolix/stubs/Servers.java)
# needs: its TLS key (standin.p12) with a SAN for each host in stubs/data/hosts.txt, the trust store
# that the test JVM is given (trust.p12), the hosts file that sends those names to loopback, and the
# APKs that stubs/data/updates/releases.tsv lists, built with aapt and signed (APK signature v2/v3)
# with a key made here, not with the signer that the app pins. Run by Maven in
# generate-test-resources; keeps what already exists (the certificate until hosts.txt changes).
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=target/stubs
mkdir -p "$out/apk"
if [ ! -f "$out/trust.p12" ] || [ stubs/data/hosts.txt -nt "$out/trust.p12" ]; then
    rm -f "$out/standin.p12" "$out/standin.crt" "$out/trust.p12"
    san=$(sed 's/^/dns:/' stubs/data/hosts.txt | paste -sd, -)
    keytool -genkeypair -keystore "$out/standin.p12" -storetype PKCS12 -storepass standin \
        -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" 2>/dev/null
    keytool -exportcert -keystore "$out/standin.p12" -storepass standin -alias standin -file "$out/standin.crt" 2>/dev/null
    keytool -importcert -noprompt -keystore "$out/trust.p12" -storetype PKCS12 -storepass standin \
        -alias standin -file "$out/standin.crt" 2>/dev/null
fi
[ -f "$out/hosts" ] || { echo "127.0.0.1 localhost"; sed 's/^/127.0.0.1 /' stubs/data/hosts.txt; } > "$out/hosts"
[ -f "$out/apk.p12" ] || keytool -genkeypair -keystore "$out/apk.p12" -storetype PKCS12 -storepass standin \
    -alias apk -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin-apk 2>/dev/null
grep -v '^#' stubs/data/updates/releases.tsv | while IFS=$'\t' read -r feed id package code name rest; do
    apk=$out/apk/$id.apk
    [ -f "$apk" ] && continue
    dir=$out/apk/$id
    mkdir -p "$dir"
    cat > "$dir/AndroidManifest.xml" <<MANIFEST
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$code" android:versionName="$name">
    <uses-sdk android:minSdkVersion="28" android:targetSdkVersion="34" />
    <application android:label="$id" />
</manifest>
MANIFEST
    aapt package -f -M "$dir/AndroidManifest.xml" -I "$framework" -F "$dir/unsigned.apk"
    apksigner sign --ks "$out/apk.p12" --ks-pass pass:standin --v1-signing-enabled false \
        --v4-signing-enabled false --out "$apk" "$dir/unsigned.apk"
done
