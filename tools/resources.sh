#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that Maven copied to target/aar, links the app's
# and every library's resources with Debian's aapt into target/resources.ap_ and the library R
# classes, puts each classes.jar on the class path (target/classes), tells Robolectric where the
# resources are, and makes the stand-ins' TLS certificate.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
rm -rf aar-x lstar generated-sources/r && mkdir -p aar-x lstar/res/values generated-sources/r classes

packages=()
resources=()
for aar in aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" -d "aar-x/$name"
    unzip -qo "aar-x/$name/classes.jar" -d classes
    for jar in "aar-x/$name"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml" | head -1)")
    if [ -d "aar-x/$name/res" ]; then
        # Debian's aapt reads <item type="id"> but not the newer <id> element.
        find "aar-x/$name/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "aar-x/$name/res")
    fi
done

# framework-res.apk (API 29) lacks android:lStar, which androidx.core uses: a tiny "android"
# package supplies it under its real id.
cat > lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > lstar/res/values/lstar.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -I "$framework" -F lstar/lstar.apk

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -I "$framework" -I lstar/lstar.apk -J generated-sources/r -F resources.ap_
# The app's own R.java is hand-written in src/main/java; res/values/public.xml keeps its numbers.
rm -f generated-sources/r/com/torbetro/paddock/R.java

mkdir -p test-classes/com/android/tools
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torbetro.paddock
PROPS

# The stand-ins' certificate covers every name in stubs/hosts; the JVMs trust it through
# javax.net.ssl.trustStore.
if [ ! -f stubs/trust.p12 ]; then
    mkdir -p stubs
    names=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$base/stubs/hosts")
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs \
        -ext "SAN=${names%,}" -keystore stubs/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stubs -keystore stubs/server.p12 -storepass changeit -file stubs/stubs.cer
    keytool -importcert -noprompt -alias stubs -file stubs/stubs.cer -keystore stubs/trust.p12 \
        -storetype PKCS12 -storepass changeit
fi
