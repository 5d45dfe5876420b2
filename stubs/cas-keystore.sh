#!/bin/bash
# Makes what the stand-in CAS sign-in (stubs/server/stubs/CasServer.java) and the test JVM need, in
# <outdir>: cas.p12, a key pair for sso.school.example (PKCS12, password "changeit"), which the
# stand-in serves and the test JVM trusts (javax.net.ssl.trustStore), and hosts, which maps
# sso.school.example to 127.0.0.1, or the loopback address given (jdk.net.hosts.file). Running it again keeps an existing key pair.
set -euo pipefail
out=${1:?usage: cas-keystore.sh <outdir> [ip]}
ip=${2:-127.0.0.1}
mkdir -p "$out"
if [ ! -s "$out/cas.p12" ]; then
    keytool -genkeypair -alias cas -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=sso.school.example" -ext SAN=dns:sso.school.example \
        -storetype PKCS12 -keystore "$out/cas.p12" -storepass changeit -keypass changeit -noprompt
fi
printf '%s sso.school.example\n127.0.0.1 localhost\n' "$ip" > "$out/hosts"
