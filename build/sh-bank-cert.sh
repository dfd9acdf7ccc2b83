#!/bin/bash
# Makes the key of the sh bank's HTTPS stand-in (stubs/server/stubserver/ShBankApi.java) for 127.0.0.1 (and
# localhost, the name the app's HTTP client looks the address up to), once, in <build directory>/sh-bank.p12: the
# stand-in serves with it, and the test run trusts it (surefire's argLine).
# Usage: build/sh-bank-cert.sh [build directory]
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-$(pwd)/target}
[ -f "$out/sh-bank.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -keystore "$out/sh-bank.p12" -storetype PKCS12 -storepass sh-bank-stand-in -alias sh-bank \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 -ext san=ip:127.0.0.1,dns:localhost
