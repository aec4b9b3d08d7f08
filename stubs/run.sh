#!/usr/bin/env bash
# Starts the stand-in update and relay server (stubs/UpdateServer.java) on 127.0.0.1:443, as
# root, serving the release zips and MD5SUMS in FOLDER. On first use it makes the server's key
# store and the updater's trust store in stubs/tls/ (not committed). Needs target/classes for
# gui.StringCrypto: run mvn package first.
#   usage: bash stubs/run.sh FOLDER
set -euo pipefail
folder=$(realpath "$1")
cd "$(dirname "$0")/.."
tls=stubs/tls
if [ ! -f $tls/trust.p12 ]; then
	mkdir -p $tls
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
		-ext SAN=dns:www.updates.example,dns:dev.updates.example,dns:www.relay-server.example,dns:dev.relay-server.example \
		-keystore $tls/server.p12 -storetype PKCS12 -storepass changeit
	keytool -exportcert -alias standin -keystore $tls/server.p12 -storepass changeit -file $tls/standin.cer
	keytool -importcert -noprompt -alias standin -file $tls/standin.cer -keystore $tls/trust.p12 -storetype PKCS12 -storepass changeit
fi
exec java -Djavax.net.ssl.keyStore=$tls/server.p12 -Djavax.net.ssl.keyStorePassword=changeit \
	-cp target/classes stubs/UpdateServer.java "$folder"
