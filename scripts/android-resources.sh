#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class paths, and links the app's and the libraries' resources with
# Debian's aapt into target/resources.ap_ and one R class per package.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/r
rm -rf "$generated" "$target/aars/unpacked"
mkdir -p "$generated" "$target/classes" "$target/test-classes"
resources=(-S src/main/res)
packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target"/aars/"$kind"/*.aar; do
        dir=$target/aars/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        [ "$kind" = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/>, and Debian's framework (API 29) has no android:lStar.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            resources+=(-S "$dir/res")
        fi
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        packages+=("$package")
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    "${resources[@]}" -F "$target/resources.ap_" -J "$generated" --extra-packages "$extra"
