#!/usr/bin/env bash
# Makes what the mirror stand-in (stubs/java/com/dorrono/app/stubs/MirrorStub.java) needs in OUT_DIR:
# a self-signed certificate for the fixed hosts the app downloads from (read from the app's own
# download URLs), for its pip indexes and npm registries (pip-indexes and npm-registries, read from
# the app's own settings, with pip's default index as pip itself names it) and for github.com and
# gitee.com, a hosts file mapping them and localhost to 127.0.0.1, a truststore, a random token and
# empty folders of Git repositories (repos), wheels (wheels) and npm package tarballs (npm).
# Usage: stubs/mirror/setup.sh OUT_DIR
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$1
rm -rf "$out" && mkdir -p "$out/repos" "$out/wheels" "$out/npm"
runtime=src/main/java/com/dorrono/app/McpStdioRuntime.java
{ sed -n '/private String pipIndexUrl()/,/^  }/p' $runtime | grep -o 'https://[^"]*'
  /usr/bin/python3 -c 'from pip._internal.models.index import PyPI; print(PyPI.simple_url)'; } > "$out/pip-indexes"
sed -n '/private String npmRegistryUrl()/,/^  }/p' $runtime | grep -o 'https://[^"]*' > "$out/npm-registries"
hosts=$( { grep -E 'releases/|commandlinetools-linux' $runtime | grep -o 'https://[^/"]*' | sed 's|https://||'
  cat "$out/pip-indexes" "$out/npm-registries" | grep -o 'https://[^/]*' | sed 's|https://||'
  echo github.com; echo gitee.com; } | sort -u)
san=$(printf 'dns:%s,' $hosts)ip:127.0.0.1
keytool -genkeypair -keystore "$out/stub.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 30 -dname CN=mirror-stand-in -ext "SAN=$san" 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$out/stub.p12" -storepass changeit -file "$out/stub.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$out/stub.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit 2>/dev/null
echo "127.0.0.1 $(echo $hosts) localhost" > "$out/hosts"
od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > "$out/token"
