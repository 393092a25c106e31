#!/usr/bin/env bash
# Puts the AARs' classes on the class paths, makes R and the resource apk with aapt,
# and the hosts file and keys that point the app at the stand-in server (stubs/server).
set -euo pipefail
target=$1
framework_res=$2
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
res=()
packages=()
for scope in main test; do
    dest=$target/classes
    if [ "$scope" = test ]; then dest=$target/test-classes; fi
    for aar in "$target/aar/$scope"/*.aar; do
        if [ ! -e "$aar" ]; then continue; fi
        x=$target/aar/x/$(basename "$aar" .aar)
        if [ ! -d "$x" ]; then
            mkdir -p "$x"
            unzip -qo "$aar" -d "$x"
            for jar in "$x"/classes.jar "$x"/libs/*.jar; do
                if [ -e "$jar" ]; then
                    unzip -qo "$jar" -d "$dest" -x 'META-INF/*' || [ $? = 11 ] # 11: the jar has no META-INF
                fi
            done
        fi
        if [ "$scope" = test ]; then continue; fi
        if [ -d "$x/res" ]; then res+=(-S "$x/res"); fi
        if [ -s "$x/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"); fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

echo "127.0.0.1 server.example" > "$target/hosts"
if [ ! -f "$target/stub-trust.p12" ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
        -ext SAN=dns:server.example -storetype PKCS12 -keystore "$target/stub-server.p12" -storepass changeit
    keytool -exportcert -alias server -keystore "$target/stub-server.p12" -storepass changeit -file "$target/stub.cer"
    keytool -importcert -noprompt -alias server -file "$target/stub.cer" -storetype PKCS12 \
        -keystore "$target/stub-trust.p12" -storepass changeit
fi
