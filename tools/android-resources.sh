#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aars, puts their
# classes on the class path (androidx.test ones on the test class path) and makes R.java and the
# resource apk with aapt, linking the app's res/ over every library's res/.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-unpacked
res_args=(-S src/main/res)
packages=()
for aar in $(find $t/aars -name '*.aar' | sort); do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    dest=$t/classes
    case "$aar" in */androidx/*) dest=$t/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$dest"
        rm -rf "$dest/META-INF"
    fi
    if [ "$dest" = "$t/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
