#!/usr/bin/env bash
# Builds the stand-ins the tests use (the rootfs, the mirror stand-in's certificate and files),
# starts the mirror stand-in on 127.0.0.1:443, builds and runs all tests, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/mirror/setup.sh target/mirror
bash stubs/rootfs/build.sh target/stub-rootfs target/mirror
java stubs/java/com/dorrono/app/stubs/MirrorStub.java target/mirror/stub.p12 changeit \
  target/stub-rootfs/alpine-minirootfs.tar.gz stubs/mirror/sdkmanager target/mirror/repos "$(cat target/mirror/token)" \
  target/stub-rootfs/repo target/mirror &
mirror=$!
trap 'kill $mirror 2>/dev/null || true' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
mvn -B test -Dstubs.jvm.args="$(bash stubs/mirror/jvm-args.sh target/mirror)"
