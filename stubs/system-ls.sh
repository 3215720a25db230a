#!/bin/sh
# Stand-in for the device's /system/bin/ls, which the app runs on its first run: a link to this machine's
# ls. Run it as root.
set -e
mkdir -p /system/bin
ln -sf "$(command -v ls)" /system/bin/ls
