#!/usr/bin/env bash
# Prints the JVM options that point a test or start JVM at the mirror stand-in made in OUT_DIR.
d=$(cd "$1" && pwd)
echo "-Djdk.net.hosts.file=$d/hosts -Djavax.net.ssl.trustStore=$d/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Dmirror.dir=$d"
