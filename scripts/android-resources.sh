#!/usr/bin/env bash
# Maven runs this in generate-sources, after copying the AARs to target/aar. It unpacks their
# classes onto the class path, links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ with the libraries' R classes, and makes the hosts file and certificate that
# point the tests' JVM at the portal stand-in (stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/generated-sources/aapt"
mkdir -p "$t/aar/x" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes"

res=()
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    dir="$t/aar/x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        */main/*) classes="$t/classes" ;;
        *) classes="$t/test-classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/aapt" \
    -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is the committed src/main/java/com/ay/addressacademy/R.java.
rm "$t/generated-sources/aapt/com/ay/addressacademy/R.java"

echo "127.0.0.1 learnportal.example" > "$t/hosts"
if [ ! -f "$t/portal.p12" ]; then
    keytool -genkeypair -keystore "$t/portal.p12" -storetype PKCS12 -storepass changeit -alias portal \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=learnportal.example \
        -ext SAN=dns:learnportal.example
fi
