#!/usr/bin/env bash
# Stops the stand-in servers that stubs/start-servers.sh started, and waits until they are gone.
cd "$(dirname "$0")/.."
if [ -f target/standin.pid ]; then
	pid=$(cat target/standin.pid)
	kill "$pid" 2>/dev/null
	while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
fi
rm -f target/standin.pid; true
