#!/usr/bin/env bash
# Unpacks the AARs that libs/ copied: each into TARGET/aars/NAME (res/, assets/, AndroidManifest.xml for aapt) with
# its classes (classes.jar and libs/*.jar) in TARGET/classes; the test AARs' classes go to TARGET/test-aar-classes.
set -euo pipefail
target=$1
unpack() { # aar-folder unpack-folder classes-folder
    mkdir -p "$3"
    [ -z "$(find "$1" -newer "$3/.unpacked" 2>/dev/null)" ] && [ -f "$3/.unpacked" ] && return
    for aar in "$1"/*.aar; do
        dir=$2/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$3"; fi
        done
    done
    rm -rf "$3/META-INF" "$3/module-info.class"
    touch "$3/.unpacked"
}
unpack "$target/aar" "$target/aars" "$target/classes"
unpack "$target/test-aar" "$target/test-aars" "$target/test-aar-classes"
