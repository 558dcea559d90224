#!/usr/bin/env bash
# Starts the app under Robolectric (examples/com/dorrono/app/StartExample.java) with its stand-ins:
# the mirror stand-in on 127.0.0.1:443 and the model stand-in on 127.0.0.1:18090. Type bridge calls
# on standard input; the stand-ins stop when it closes.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/mirror/setup.sh target/mirror
bash stubs/rootfs/build.sh target/stub-rootfs target/mirror
java stubs/java/com/dorrono/app/stubs/MirrorStub.java target/mirror/stub.p12 changeit \
  target/stub-rootfs/alpine-minirootfs.tar.gz stubs/mirror/sdkmanager target/mirror/repos "$(cat target/mirror/token)" \
  target/stub-rootfs/repo target/mirror >&2 &
mirror=$!
java stubs/java/com/dorrono/app/stubs/ModelStub.java 18090 >&2 &
model=$!
trap 'kill $mirror $model 2>/dev/null || true' EXIT
# Built first: with the stand-in's hosts file, Maven's own JVM reaches no registry.
mvn -q test-compile exec:help >/dev/null
MAVEN_OPTS="-Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.lang=ALL-UNNAMED $(bash stubs/mirror/jvm-args.sh target/mirror)" mvn -q -o exec:java
