#!/bin/sh
# Stand-in server's certificate, made at build time (no key is committed): a self-signed key for app.example and
# veecine.com (servidor.p12, read by ServidorFalso) and a trust store holding its certificate (confianca.p12, for the
# app's JVM).
set -e
d="$1"
[ -f "$d/confianca.p12" ] && exit 0
mkdir -p "$d"
rm -f "$d/servidor.p12" "$d/servidor.crt"
keytool -genkeypair -alias app.example -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:veecine.com,dns:localhost -storetype PKCS12 -keystore "$d/servidor.p12" -storepass futemax
keytool -exportcert -alias app.example -keystore "$d/servidor.p12" -storepass futemax -file "$d/servidor.crt"
keytool -importcert -noprompt -alias app.example -file "$d/servidor.crt" -storetype PKCS12 \
    -keystore "$d/confianca.p12" -storepass futemax
