#!/bin/sh
# Stops the stand-in JSON server started by stubs/server/start.sh (pid in target/stub-server.pid).
set -eu
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
pidfile="$root/target/stub-server.pid"

[ -f "$pidfile" ] || { echo "stub server not running (no pid file)"; exit 0; }
pid=$(cat "$pidfile")
# only a process that is our server.py (pids get reused)
if [ -n "$pid" ] && grep -q "stubs/server/server.py" "/proc/$pid/cmdline" 2>/dev/null; then
  kill "$pid"
  i=0
  while kill -0 "$pid" 2>/dev/null && [ $i -lt 20 ]; do sleep 0.25; i=$((i + 1)); done
  kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  echo "stub server stopped (pid $pid)"
else
  echo "stub server not running"
fi
rm -f "$pidfile"
