#!/usr/bin/env bash
# Builds the stand-in rootfs the runtime tests use, then builds and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/rootfs/build.sh target/stub-rootfs
mvn -B test
