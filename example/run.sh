#!/usr/bin/env bash
# Builds the SDK, starts the ad server stand-in (stubs/) on 127.0.0.1, runs the example host app
# (example/ExampleHost.java) under Robolectric with the SDK pointed at it, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
java stubs/adserver/AdServer.java 0 reward_unit > >(tee "$log") &
pid=$!
trap 'kill "$pid" 2>/dev/null || true; rm -f "$log"' EXIT
for _ in $(seq 1 100); do
    grep -q "stand-in on" "$log" && break
    sleep 0.2
done
server=$(grep -o "http://127.0.0.1:[0-9]*" "$log" | head -1)
mvn -B -q -Pexample test -Dcysarel.server="$server"
