#!/bin/bash
# Packages src/main/res and src/main/assets with Debian's aapt into target/resources.ap_ for
# Robolectric, checks that every id aapt gives equals the one in R.java (which stays the compiled
# R), and writes the test_config.properties that points Robolectric at them.
# Usage: build/resources.sh /usr/share/android-framework-res/framework-res.apk [build directory]
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
out=${2:-$(pwd)/target}
rm -rf "$out/generated-r" "$out/assets" && mkdir -p "$out/generated-r" "$out/assets" "$out/test-classes/com/android/tools"
# the sh web container's bundle, assets/bweb.zip, zipped from its source folder
jar --create --no-manifest --file "$out/assets/bweb.zip" -C src/main/bweb samples
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -A "$out/assets" \
    -I "$framework" -F "$out/resources.ap_" -J "$out/generated-r"

# "class.name value" for every int field of a generated or hand-written R.java
ids() {
    awk 'function num(v,  i, n) {
             if (v !~ /^0[xX]/) return v + 0
             n = 0; v = tolower(substr(v, 3))
             for (i = 1; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", substr(v, i, 1)) - 1
             return n }
         /static final class/ { for (i = 1; i <= NF; i++) if ($i == "class") cls = $(i + 1) }
         /(static final|final static) int / && !/int\[\]/ {
             line = $0; sub(/;.*/, "", line); sub(/.*(static final|final static) int[ \t]+/, "", line)
             gsub(/[ \t]/, "", line); split(line, kv, "=")
             printf "%s.%s %d\n", cls, kv[1], num(kv[2]) }' "$1" | sort
}
ids "$(find "$out/generated-r" -name R.java)" > "$out/generated-r/aapt.ids"
ids src/main/java/com/syvovio/camp/R.java > "$out/generated-r/R.ids"
wrong=$(join -a 1 "$out/generated-r/aapt.ids" "$out/generated-r/R.ids" | awk 'NF != 3 || $2 != $3')
if [ -n "$wrong" ]; then
    echo "aapt's ids and R.java disagree (name aapt-id R.java-id):" >&2
    echo "$wrong" >&2
    exit 1
fi

root=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.syvovio.camp
PROPS
