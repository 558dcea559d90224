#!/usr/bin/env bash
# Builds the stand-ins (the mirror stand-in's certificate and folders, the rootfs and its
# repository), starts the mirror stand-in on 127.0.0.1:443 in the background (its output on
# standard error), waits until it listens and prints its pid. Used by stubs/run-tests.sh and
# examples/start.sh.
set -euo pipefail
cd "$(dirname "$0")/../.."
bash stubs/mirror/setup.sh target/mirror >&2
bash stubs/rootfs/build.sh target/stub-rootfs target/mirror >&2
java stubs/java/com/dorrono/app/stubs/MirrorStub.java target/mirror/stub.p12 changeit \
  target/stub-rootfs/alpine-minirootfs.tar.gz stubs/mirror/sdkmanager target/mirror/repos "$(cat target/mirror/token)" \
  target/stub-rootfs/repo target/mirror >&2 &
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done
echo $!
