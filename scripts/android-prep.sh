#!/usr/bin/env bash
# Maven's generate-sources step for an Android build without an Android SDK (called by pom.xml).
# 1. Unpacks each AAR's classes (classes.jar, libs/*.jar) into target/classes, or target/test-classes
#    for the test AARs, which puts them on kotlinc's and surefire's class path.
# 2. Links src/main/res with the AARs' resources using Debian's aapt 1 against framework-res.apk
#    (API 29), giving target/resources.apk and the libraries' R classes, compiled into target/classes.
#    The app's own R stays src/main/java/com/ralmelin/calc/R.java; aapt's ids are checked against it.
# 3. Writes the test_config.properties that Robolectric reads to find the manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
target=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
for tool in aapt unzip javac; do
    command -v $tool >/dev/null || { echo "android-prep: $tool is missing (see README.md)" >&2; exit 1; }
done
[ -f $framework ] || { echo "android-prep: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

rm -rf "$target/aar" "$target/gen"
mkdir -p "$target/aar" "$target/gen" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for pair in aars:classes aars-test:test-classes; do
    for aar in "$target/${pair%%:*}"/*.aar; do
        dir=$target/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/${pair#*:}"
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither aapt2's short id form nor attributes newer than API 29.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"\s*\/>/d' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $framework --extra-packages "$extra" -J "$target/gen" -F "$target/resources.apk"

# Every id in R.java must be the id that aapt gave the same resource.
ids() { awk '/static final class|static class/ { sub(/.*class /, ""); sub(/ .*/, ""); type = $0 }
             /static (final )?int [A-Za-z_]+ ?= ?0x/ { gsub(/[;=]/, " "); print type "." $(NF-1) " " $NF }' "$1"; }
missing=$(comm -23 <(ids src/main/java/com/ralmelin/calc/R.java | sort) <(ids "$target/gen/com/ralmelin/calc/R.java" | sort))
if [ -n "$missing" ]; then
    echo "android-prep: aapt's ids differ from R.java (see src/main/res/values/public.xml):" >&2
    echo "$missing" >&2
    exit 1
fi
find "$target/gen" -name R.java ! -path '*/com/ralmelin/calc/R.java' > "$target/gen/sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/gen/sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.ralmelin.calc
EOF
