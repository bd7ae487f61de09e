#!/usr/bin/env bash
# The start: the stand-in controller (stubs/controller.js) sends EVENTS to the app, which runs
# under Robolectric as its Android host (src/start) for SECONDS, then prints its log and saves a
# screenshot. Usage: ./start.sh [EVENTS] [FILES_DIR]
set -euo pipefail
cd "$(dirname "$0")"
events=${1:-stubs/events.example.json}
files=${2:-stubs/files}
port=${PORT:-8765}
(cd stubs && { [ -d node_modules ] || npm ci --no-audit --no-fund --silent; })
node stubs/controller.js --port "$port" --events "$events" --files "$files" &
controller=$!
trap 'kill $controller 2>/dev/null' EXIT
# Robolectric's native graphics library, which draws the screenshot, exists for x86_64 only.
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
mvn -B -q -Pstart test -Drobolectric.graphicsMode=$graphics -Dserver.url="http://127.0.0.1:$port" -Dstart.seconds="${SECONDS_TO_RUN:-20}"
