#!/usr/bin/env bash
# Starts the program: the stand-in server and the app in its host, Robolectric (see Start.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build-tools/setup.sh
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
