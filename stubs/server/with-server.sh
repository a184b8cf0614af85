#!/bin/sh
# Runs a command (e.g. `mvn -B test`) with the stand-in JSON server up: starts it, runs the command, stops it,
# and exits with the command's status.
here=$(cd "$(dirname "$0")" && pwd)
sh "$here/start.sh" || exit 1
"$@"
rc=$?
sh "$here/stop.sh"
exit $rc
