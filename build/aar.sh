#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes go to
# target/classes (test ones to target/test-classes), and their res/ is compiled with the app's by
# aapt into target/drawpad.ap_, the resource package Robolectric loads. The libraries' R classes go
# to target/generated-sources/r; the app keeps its own R.java.
set -euo pipefail
T=target
res=(-S src/main/res)
pkgs=()
for kind in main test; do
    out=$T/classes; [ $kind = test ] && out=$T/test-classes
    mkdir -p "$out"
    for aar in "$T"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        [ $kind = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 knows <item type="id"> but not <id>.
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        pkgs+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $T/drawpad.ap_ -J "$gen" -m \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/valdetra/drawpad/R.java"
