#!/bin/bash
# Writes src/main/res/values/public.xml: every resource that res/ defines gets the id that R.java
# gives it (ids are also declared as <item type="id">). Run it after adding resources; the build
# (build/resources.sh) then fails on any resource whose id R.java does not give.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
rm -f src/main/res/values/public.xml
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -J "$tmp"
source <(sed -n '/^ids()/,/^}/p' build/resources.sh)
ids "$(find "$tmp" -name R.java)" | awk '{print $1}' | grep -v '^styleable\.' > "$tmp/defined"
ids src/main/java/com/syvovio/camp/R.java > "$tmp/R.ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    join "$tmp/defined" "$tmp/R.ids" | awk '{ split($1, t, "."); if (t[1] == "id") printf "    <item type=\"id\" name=\"%s\" />\n", t[2] }'
    join "$tmp/defined" "$tmp/R.ids" | awk '{ split($1, t, "."); printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />\n", t[1], t[2], $2 }'
    echo '</resources>'
} > src/main/res/values/public.xml
join -v 1 "$tmp/defined" "$tmp/R.ids" | sed 's/^/not in R.java: /' >&2 || true
