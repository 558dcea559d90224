#!/usr/bin/env bash
# Makes what the mirror stand-in (stubs/java/com/dorrono/app/stubs/MirrorStub.java) needs in OUT_DIR:
# a self-signed certificate for the fixed hosts the app downloads from (read from the app's own
# download URLs) and for github.com and gitee.com, a hosts file mapping them and localhost to
# 127.0.0.1, a truststore, an empty folder of Git repositories and a random token.
# Usage: stubs/mirror/setup.sh OUT_DIR
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$1
rm -rf "$out" && mkdir -p "$out/repos"
hosts=$( { grep -E 'releases/|commandlinetools-linux' src/main/java/com/dorrono/app/McpStdioRuntime.java \
  | grep -o 'https://[^/"]*' | sed 's|https://||'; echo github.com; echo gitee.com; } | sort -u)
san=$(printf 'dns:%s,' $hosts)ip:127.0.0.1
keytool -genkeypair -keystore "$out/stub.p12" -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
  -keysize 2048 -validity 30 -dname CN=mirror-stand-in -ext "SAN=$san" 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore "$out/stub.p12" -storepass changeit -file "$out/stub.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$out/stub.pem" -keystore "$out/truststore.p12" \
  -storetype PKCS12 -storepass changeit 2>/dev/null
echo "127.0.0.1 $(echo $hosts) localhost" > "$out/hosts"
od -An -N16 -tx1 /dev/urandom | tr -d ' \n' > "$out/token"
