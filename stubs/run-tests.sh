#!/usr/bin/env bash
# Builds the stand-ins the tests use (the rootfs, the mirror stand-in's certificate and files),
# starts the mirror stand-in on 127.0.0.1:443, builds and runs all tests, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
mirror=$(bash stubs/mirror/start.sh)
trap 'kill $mirror 2>/dev/null || true' EXIT
mvn -B test -Dstubs.jvm.args="$(bash stubs/mirror/jvm-args.sh target/mirror)"
