#!/usr/bin/env bash
# Installs what the build needs from Debian (aapt and framework-res for the resource APK that
# Robolectric reads; tesseract with Russian for the stand-in server's recognition) and makes the
# AAR dependencies usable on Maven's class path.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
for p in aapt android-framework-res unzip tesseract-ocr tesseract-ocr-rus; do dpkg -s "$p" >/dev/null 2>&1 || need+=("$p"); done
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi
bash build-tools/aar-setup.sh
