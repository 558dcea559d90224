#!/usr/bin/env bash
# Builds a stand-in for the Alpine minirootfs from this machine's Debian files: static busybox
# with its applet links, git and its https helper with the shared libraries ldd names, and the apk
# stand-in. Given the mirror stand-in's certificate, it is the CA bundle, and /etc/hosts names
# github.com and gitee.com as 127.0.0.1.
# Usage: stubs/rootfs/build.sh OUT_DIR [CERT]   (writes OUT_DIR/root and OUT_DIR/alpine-minirootfs.tar.gz)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
root=$out/root
rm -rf "$root"
mkdir -p "$root"/{bin,sbin,usr/bin,usr/sbin,lib/apk/db,etc/apk,root,tmp,workspace,proc,dev,sys}
cp /bin/busybox "$root/bin/busybox"
for applet in $("$root/bin/busybox" --list-full); do
  [ -e "$root/$applet" ] || ln -s /bin/busybox "$root/$applet"
done
copy_with_libs() {
  mkdir -p "$root$(dirname "$1")"
  cp -L "$1" "$root$1"
  for lib in $(ldd "$1" | grep -o '/[^ ]*'); do
    mkdir -p "$root$(dirname "$lib")"
    cp -L "$lib" "$root$lib"
  done
}
copy_with_libs /usr/bin/git
copy_with_libs /usr/lib/git-core/git-remote-https
ln -s git-remote-https "$root/usr/lib/git-core/git-remote-http"
if [ -n "${2:-}" ]; then
  mkdir -p "$root/etc/ssl/certs"
  cp "$2" "$root/etc/ssl/certs/ca-certificates.crt"
  printf '127.0.0.1 localhost github.com gitee.com\n' > "$root/etc/hosts"
fi
mkdir -p "$root/usr/share/git-core/templates"
install -m 755 "$here/apk" "$root/sbin/apk"
cat > "$root/etc/apk/stub-index" <<'IDX'
python3 3.12.11-r0 61440 so:libc.musl-x86_64.so.1
py3-pip 25.1.1-r0 20480 python3
py3-setuptools 80.9.0-r0 10240 python3
nodejs 22.16.0-r2 81920 so:libc.musl-x86_64.so.1
npm 11.3.0-r1 40960 nodejs
openjdk17-jre-headless 17.0.16_p8-r0 184320 java-common
git 2.49.1-r0 40960 ca-certificates-bundle
bash 5.2.37-r0 20480 busybox
curl 8.14.1-r1 8192 ca-certificates
ca-certificates 20250619-r0 4096
jq 1.8.0-r0 4096
openjdk17-jdk 17.0.16_p8-r0 250880 openjdk17-jre-headless
unzip 6.0-r15 4096
which 2.23-r0 4096
IDX
printf 'P:busybox\nV:1.37.0-r18\nI:1024000\nD:so:libc.musl-x86_64.so.1\no:busybox\n\nP:alpine-baselayout\nV:3.7.0-r0\nI:8192\nD:busybox\no:alpine-baselayout\n\nP:git\nV:2.49.1-r0\nI:40960\nD:ca-certificates-bundle\no:git\n\n' \
  > "$root/lib/apk/db/installed"
printf 'root:x:0:0:root:/root:/bin/sh\n' > "$root/etc/passwd"
printf 'root:x:0:root\n' > "$root/etc/group"
printf 'NAME="Alpine Linux (stand-in)"\nID=alpine\nVERSION_ID=3.22.1\n' > "$root/etc/os-release"
tar --numeric-owner -czf "$out/alpine-minirootfs.tar.gz" -C "$root" .
