#!/usr/bin/env bash
# Builds a stand-in for the Alpine minirootfs from this machine's Debian files: static busybox
# with its applet links, git and its https helper with the shared libraries ldd names, and the apk
# stand-in (with the openssl that busybox wget runs for HTTPS, kept where only the stand-in looks).
# It also builds the stand-in's package repository, which the mirror stand-in serves under the
# repositories the app writes: an index ("name version installed-size depends payload" a line,
# depends comma-separated, "-" for none) and, for the language runtimes, payloads built from this
# machine's Debian packages with the shared libraries they need; the other packages have no payload
# and are recorded only. Given the mirror stand-in's folder (stubs/mirror/setup.sh), its
# certificate is the CA bundle (npm's too) and /etc/hosts names its hosts as 127.0.0.1.
# Usage: stubs/rootfs/build.sh OUT_DIR [MIRROR_DIR]
#   (writes OUT_DIR/root, OUT_DIR/alpine-minirootfs.tar.gz and OUT_DIR/repo)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=$1
root=$out/root
arch=$(uname -m)
rm -rf "$out"
mkdir -p "$root"/{bin,sbin,usr/bin,usr/sbin,lib/apk/db,etc/apk,root,tmp,workspace,proc,dev,sys}
cp /bin/busybox "$root/bin/busybox"
for applet in $("$root/bin/busybox" --list-full); do
  [ -e "$root/$applet" ] || ln -s /bin/busybox "$root/$applet"
done
# Copies the shared libraries FILE needs that DEST_ROOT lacks into DEST_ROOT.
copy_libs() {
  for lib in $(ldd "$1" 2>/dev/null | grep -o '/[^ ]*'); do
    [ -e "$root$lib" ] || [ -e "$2$lib" ] && continue
    mkdir -p "$2$(dirname "$lib")"
    cp -L "$lib" "$2$lib"
  done
}
copy_with_libs() {
  mkdir -p "$root$(dirname "${2:-$1}")"
  cp -L "$1" "$root${2:-$1}"
  copy_libs "$1" "$root"
}
copy_with_libs /usr/bin/git
copy_with_libs /usr/lib/git-core/git-remote-https
ln -s git-remote-https "$root/usr/lib/git-core/git-remote-http"
copy_with_libs /usr/bin/openssl /usr/libexec/apk-stub/openssl
mkdir -p "$root/usr/lib/ssl"
ln -s /etc/ssl/certs/ca-certificates.crt "$root/usr/lib/ssl/cert.pem"
if [ -n "${2:-}" ]; then
  mkdir -p "$root/etc/ssl/certs"
  cp "$2/stub.pem" "$root/etc/ssl/certs/ca-certificates.crt"
  cp "$2/hosts" "$root/etc/hosts"
  mkdir -p "$root/usr/etc"
  printf 'cafile=/etc/ssl/certs/ca-certificates.crt\n' > "$root/usr/etc/npmrc"
fi
mkdir -p "$root/usr/share/git-core/templates"
install -m 755 "$here/apk" "$root/sbin/apk"
printf 'P:busybox\nV:1.37.0-r18\nI:1024000\nD:so:libc.musl-x86_64.so.1\no:busybox\n\nP:alpine-baselayout\nV:3.7.0-r0\nI:8192\nD:busybox\no:alpine-baselayout\n\nP:git\nV:2.49.1-r0\nI:40960\nD:ca-certificates-bundle\no:git\n\n' \
  > "$root/lib/apk/db/installed"
printf 'root:x:0:0:root:/root:/bin/sh\n' > "$root/etc/passwd"
printf 'root:x:0:root\n' > "$root/etc/group"
printf 'NAME="Alpine Linux (stand-in)"\nID=alpine\nVERSION_ID=3.22.1\n' > "$root/etc/os-release"
tar --numeric-owner -czf "$out/alpine-minirootfs.tar.gz" -C "$root" .

repo=$out/repo/v3.22
mkdir -p "$repo/main/$arch" "$repo/community/$arch"
: > "$repo/community/$arch/stub-index"
# The installed Debian packages NAME needs whose names match PATTERN, NAME included.
closure() {
  local seen=" " queue=($1) pattern=$2 name
  while [ ${#queue[@]} -gt 0 ]; do
    name=${queue[0]}; queue=("${queue[@]:1}")
    case "$seen" in *" $name "*) continue ;; esac
    dpkg-query -W -f '${Status}' "$name" 2>/dev/null | grep -q 'install ok installed' || continue
    seen="$seen$name "
    queue+=($(dpkg-query -W -f '${Pre-Depends}, ${Depends}' "$name" | tr ',' '\n' \
      | sed 's/|.*//; s/(.*//; s/:any//; s/ //g' | grep -E "$pattern" || true))
  done
  echo $seen
}
# The files of the given Debian packages, docs left out.
deb_files() {
  dpkg -L "$@" | grep -Ev '^/usr/share/(doc|man|lintian)/' | while read -r path; do
    if [ -f "$path" ] || [ -L "$path" ]; then echo "${path#/}"; fi
  done
}
# payload NAME VERSION DEPENDS: stages the paths read on stdin (relative to /), with the shared
# libraries their programs need, and packs them for the repository.
payload() {
  local stage=$out/pkg/$1
  mkdir -p "$stage"
  grep -v '^$' | sort -u | while read -r path; do if [ ! -e "$root/$path" ]; then echo "$path"; fi; done > "$out/pkg/$1.list"
  tar -C / -cf - --no-recursion -T "$out/pkg/$1.list" | tar -C "$stage" -xf -
  find "$stage" -type f | while read -r file; do
    if [ "$(head -c 4 "$file" | tr -d '\000')" = $'\177ELF' ]; then copy_libs "$file" "$stage"; fi
  done
  tar --numeric-owner -czf "$repo/main/$arch/$1-$2.tar.gz" -C "$stage" .
  echo "$1 $2 $(du -sb "$stage" | cut -f1) $3 $1-$2.tar.gz" >> "$repo/main/$arch/stub-index"
  rm -rf "$stage" "$out/pkg/$1.list"
}
version() { dpkg-query -W -f '${Version}' "$1" | sed 's/^[0-9]*://; s/[-+~].*//; s/$/-r0/'; }
python_base=$(closure python3 '^(lib)?python3')
deb_files $python_base | payload python3 "$(version python3)" -
deb_files $(comm -23 <(closure python3-pip '^python3' | tr ' ' '\n' | sort) <(echo $python_base | tr ' ' '\n' | sort)) \
  | payload py3-pip "$(version python3-pip)" python3
deb_files $(comm -23 <(closure python3-setuptools '^python3' | tr ' ' '\n' | sort) <(echo $python_base | tr ' ' '\n' | sort)) \
  | payload py3-setuptools "$(version python3-setuptools)" python3
echo usr/bin/node | payload nodejs "$(node_version=$(/usr/bin/node --version); echo "${node_version#v}-r0")" -
npm_dir=$(dirname "$(dirname "$(readlink -f /usr/bin/npm)")")
{ echo usr/bin/npm; echo usr/bin/npx; find "$npm_dir" | sed 's|^/||'; } \
  | payload npm "$("$npm_dir/bin/npm-cli.js" --version 2>/dev/null || echo 0)-r0" nodejs
jre=$(dirname "$(dirname "$(dpkg -L openjdk-17-jre-headless | grep '/bin/java$')")")
mkdir -p "$out/pkg/openjdk17-jre-headless/usr/bin"
ln -s "../${jre#/usr/}/bin/java" "$out/pkg/openjdk17-jre-headless/usr/bin/java"
deb_files openjdk-17-jre-headless | payload openjdk17-jre-headless "$(version openjdk-17-jre-headless)" -
cat >> "$repo/main/$arch/stub-index" <<'IDX'
git 2.49.1-r0 40960 ca-certificates-bundle -
bash 5.2.37-r0 20480 busybox -
curl 8.14.1-r1 8192 ca-certificates -
ca-certificates 20250619-r0 4096 - -
jq 1.8.0-r0 4096 - -
openjdk17-jdk 17.0.16_p8-r0 250880 openjdk17-jre-headless -
unzip 6.0-r15 4096 - -
which 2.23-r0 4096 - -
openssh-client 10.0_p1-r7 8192 openssh-keygen -
openssh-keygen 10.0_p1-r7 4096 - -
openssl 3.5.1-r0 4096 - -
redis 8.0.3-r0 8192 - -
mariadb 11.4.5-r2 65536 - -
mariadb-client 11.4.5-r2 16384 - -
gradle 8.14.3-r0 131072 openjdk17-jdk -
android-tools 35.0.2-r3 16384 - -
build-base 0.5-r3 4096 binutils,file -
binutils 2.44-r3 16384 - -
file 5.46-r2 4096 - -
zip 3.0-r13 4096 - -
IDX
