#!/bin/bash
# Makes the TLS key and self-signed certificate of the court stand-in (stubs/CourtStub.kt): one PKCS12
# file that is both the server's keystore and the tests' trust store. subjectAltName = every name of
# the hosts file. Usage: court-cert.sh <out.p12> <hosts file>. Does nothing when <out.p12> exists.
set -e
out="$1"
[ -s "$out" ] && exit 0
mkdir -p "$(dirname "$out")"
san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' "$2")
keytool -genkeypair -alias court -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
  -dname CN=court.example -ext "san=$san" -validity 3650 \
  -storetype PKCS12 -keystore "$out" -storepass changeit -keypass changeit
