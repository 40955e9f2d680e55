#!/usr/bin/env bash
# Runs a command while the metadata service STAND-IN (MdsServer.java beside this file) serves
# on 127.0.0.1, then stops it. Its TLS and TOC signing keys are made here with keytool, in a
# temporary folder; the command gets the TOC url, the TOC signer's certificate as the TOC's trusted
# root (base64 DER) and a trust store for the TLS key as -D settings.
# The trust store goes under names of its own (mds.trustStore*): a profile in pom.xml hands them
# on to the test JVM alone as javax.net.ssl.trustStore*, so Maven's own downloads are not touched.
# Usage: bash stubs/mds/run.sh mvn clean test        (port: MDS_PORT, default 9443)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${MDS_PORT:-9443}
pass=mds-stand-in
work=$(mktemp -d)
pid=
trap '[ -n "$pid" ] && kill "$pid" 2>/dev/null; rm -rf "$work"' EXIT

keytool -genkeypair -keystore "$work/tls.p12" -storetype PKCS12 -storepass "$pass" -alias tls \
	-keyalg EC -groupname secp256r1 -dname "CN=127.0.0.1" -ext "SAN=ip:127.0.0.1" -validity 2 2>/dev/null
keytool -genkeypair -keystore "$work/toc.p12" -storetype PKCS12 -storepass "$pass" -alias toc \
	-keyalg EC -groupname secp256r1 -dname "CN=MDS stand-in TOC signer" -validity 2 2>/dev/null
keytool -exportcert -keystore "$work/tls.p12" -storepass "$pass" -alias tls -file "$work/tls.cer" 2>/dev/null
keytool -exportcert -keystore "$work/toc.p12" -storepass "$pass" -alias toc -file "$work/toc.cer" 2>/dev/null
keytool -importcert -noprompt -keystore "$work/truststore.jks" -storetype JKS -storepass "$pass" \
	-alias mds -file "$work/tls.cer" >/dev/null 2>&1

java "$here/MdsServer.java" "$port" "$work" "$pass" "$here/statements" > "$work/server.log" 2>&1 &
pid=$!
for i in $(seq 1 150); do
	grep -q "listening" "$work/server.log" && break
	kill -0 "$pid" 2>/dev/null || { cat "$work/server.log"; exit 1; }
	sleep 0.2
done
grep -q "listening" "$work/server.log" || { echo "MDS stand-in did not start"; cat "$work/server.log"; exit 1; }
cat "$work/server.log"

"$@" "-Dmds.toc.url=https://127.0.0.1:$port/rpserver/getMetaDataTOC.jspx" "-Dmds.toc.root=$(base64 -w0 "$work/toc.cer")" \
	"-Dmds.trustStore=$work/truststore.jks" "-Dmds.trustStoreType=JKS" "-Dmds.trustStorePassword=$pass"
