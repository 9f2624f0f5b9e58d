#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (key store and trust store in one PKCS12
# file), naming every placeholder host in stubs/hosts. Made at build time, never committed.
set -euo pipefail
out=$1
hosts=$(awk '$1 !~ /^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf ",dns:%s", $i }' "$(dirname "$0")/hosts")
rm -f "$out"
mkdir -p "$(dirname "$out")"
keytool -genkeypair -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit \
    -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost" \
    -ext "SAN=dns:localhost${hosts},ip:127.0.0.1" >/dev/null 2>&1
