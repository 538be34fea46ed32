#!/usr/bin/env bash
# Builds R.java and the resource APK with Debian's aapt: the app's res first (highest priority), then every AAR's res,
# against the API 29 framework. Usage: aapt.sh MANIFEST APP_RES APP_ASSETS AARS_DIR R_OUT APK_OUT
set -euo pipefail
manifest=$1 res=$2 assets=$3 aars=$4 rout=$5 apk=$6
args=(-S "$res") packages=() merged=$(dirname "$apk")/merged-assets
rm -rf "$merged" && mkdir -p "$merged" "$rout"
for dir in "$aars"/*/; do
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$merged/"
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
[ -d "$assets" ] && cp -r "$assets/." "$merged/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" "${args[@]}" -A "$merged" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$rout" -F "$apk"
