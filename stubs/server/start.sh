#!/bin/sh
# Starts the stand-in JSON server (stubs/server/server.py) in the background on
# 127.0.0.1:80 and :443, unless one already answers. Makes, when absent, a
# self-signed cert for catalog.example and the trust store the JVM uses:
#   target/stub-server/{cert.pem,key.pem,truststore.jks}  (store password "changeit")
# Pid in target/stub-server.pid, log in target/stub-server/server.log.
# JVM flags: -Djdk.net.hosts.file=<repo>/stubs/server/hosts
#   -Djavax.net.ssl.trustStore=<repo>/target/stub-server/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
dir="$root/target/stub-server"
pidfile="$root/target/stub-server.pid"

answers() {
  python3 - <<'PY' 2>/dev/null
import http.client
c = http.client.HTTPConnection("127.0.0.1", 80, timeout=2)
c.request("GET", "/api/store?offset=0", headers={"Host": "paintapp.example"})
r = c.getresponse()
raise SystemExit(0 if r.status == 200 and r.read().startswith(b'{"data":') else 1)
PY
}

if answers; then
  echo "stub server already running"
  exit 0
fi

mkdir -p "$dir"
if [ ! -s "$dir/cert.pem" ] || [ ! -s "$dir/key.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=catalog.example" \
    -addext "subjectAltName=DNS:catalog.example" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>"$dir/openssl.log"
  rm -f "$dir/truststore.jks"
fi
if [ ! -s "$dir/truststore.jks" ]; then
  keytool -importcert -noprompt -alias catalog.example -file "$dir/cert.pem" \
    -keystore "$dir/truststore.jks" -storetype PKCS12 -storepass changeit >"$dir/keytool.log" 2>&1
fi

python3 "$here/server.py" --cert "$dir/cert.pem" --key "$dir/key.pem" \
  </dev/null >"$dir/server.log" 2>&1 &
pid=$!
echo "$pid" >"$pidfile"

i=0
while [ $i -lt 60 ]; do
  if answers; then
    echo "stub server started (pid $pid)"
    exit 0
  fi
  if ! kill -0 "$pid" 2>/dev/null; then
    break
  fi
  sleep 0.25
  i=$((i + 1))
done
echo "stub server did not start; log: $dir/server.log" >&2
tail -n 20 "$dir/server.log" >&2 || true
kill "$pid" 2>/dev/null || true
rm -f "$pidfile"
exit 1
