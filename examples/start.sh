#!/usr/bin/env bash
# Starts the app under Robolectric (examples/com/dorrono/app/StartExample.java) with its stand-ins:
# the mirror stand-in on 127.0.0.1:443 and the model stand-in on 127.0.0.1:18090. Type bridge calls
# on standard input; the stand-ins stop when it closes.
set -euo pipefail
cd "$(dirname "$0")/.."
mirror=$(bash stubs/mirror/start.sh)
java stubs/java/com/dorrono/app/stubs/ModelStub.java 18090 >&2 &
model=$!
trap 'kill $mirror $model 2>/dev/null || true' EXIT
# Built first: with the stand-in's hosts file, Maven's own JVM reaches no registry.
mvn -q test-compile exec:help >/dev/null
MAVEN_OPTS="-Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.lang=ALL-UNNAMED $(bash stubs/mirror/jvm-args.sh target/mirror)" mvn -q -o exec:java
