#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start-servers.sh started.
cd "$(dirname "$0")/.."
[ -f target/standin.pid ] && kill "$(cat target/standin.pid)" 2>/dev/null; rm -f target/standin.pid; true
