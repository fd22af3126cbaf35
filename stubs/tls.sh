#!/usr/bin/env bash
# Makes the stand-in server's TLS certificate for the names in stubs/hosts (target/stubs/tls.p12)
# and a trust store holding it (target/stubs/trust.p12), which the tests and the start trust.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
# Made again when stubs/hosts names more hosts than the certificate has.
[ -f "$out/trust.p12" ] && [ "$out/trust.p12" -nt stubs/hosts ] && exit 0
rm -rf "$out"
mkdir -p "$out"
san=$(awk '!/^#/ && NF > 1 {print "dns:" $2}' stubs/hosts | paste -sd,)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -keystore "$out/tls.p12" -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore "$out/tls.p12" -storepass standin -file "$out/standin.cer"
keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass standin
