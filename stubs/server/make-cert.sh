#!/bin/bash
# Makes the stand-in server's TLS certificate for localhost (and 127.0.0.1) when it is missing:
# <dir>/server.p12 (key and certificate, for the server) and <dir>/trust.p12 (the certificate
# only, for the JVM that runs the app: -Djavax.net.ssl.trustStore=<dir>/trust.p12).
# Usage: make-cert.sh [dir]   (default target/stubserver; never committed)
set -e
DIR=${1:-target/stubserver}
PASS=changeit
mkdir -p "$DIR"
[ -f "$DIR/server.p12" ] && [ -f "$DIR/trust.p12" ] && exit 0
rm -f "$DIR/server.p12" "$DIR/trust.p12" "$DIR/server.cer"
keytool -genkeypair -noprompt -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -storetype PKCS12 -keystore "$DIR/server.p12" -storepass $PASS -keypass $PASS 2>"$DIR/keytool.log"
keytool -exportcert -noprompt -alias localhost -keystore "$DIR/server.p12" -storepass $PASS -rfc -file "$DIR/server.cer" 2>>"$DIR/keytool.log"
keytool -importcert -noprompt -alias localhost -file "$DIR/server.cer" \
    -storetype PKCS12 -keystore "$DIR/trust.p12" -storepass $PASS 2>>"$DIR/keytool.log"
