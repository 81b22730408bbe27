#!/usr/bin/env bash
# Builds the app and runs its tests (Robolectric) from a clean target/, after the setup step.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build-tools/setup.sh
mvn -B clean test
