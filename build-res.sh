#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that copy-dependencies left in target/aar
# (classes into target/classes, test AARs' into target/test-classes), compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ plus the libraries' R classes,
# and makes the HTTPS certificate of the feed server stand-in (stubs/) and a trust store for it.
set -euo pipefail
t=target
x=$t/aar-x
gen=$t/generated-sources/aapt
mkdir -p $x $t/classes $t/test-classes
rm -rf $gen
res=()
pkgs=()
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$x/$(basename "$a" .aar)
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    # aapt v1 refuses aapt2 shorthand in library values files.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<declare-styleable/,/<\/declare-styleable>/{s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g;s#<attr\s+format="[^"]*"\s+(name="android:)#<attr \1#g}' {} +
  fi
  case "$a" in
    $t/aar-test/*) [ -f "$t/aar/$(basename "$a")" ] && continue; out=$t/test-classes ;;
    *) out=$t/classes
       if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
       if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi ;;
  esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $out; fi
done
mkdir -p $gen
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -F $t/resources.ap_ -J $gen
# The app's own R is the hand-written src/main/java/com/talmedor/lotto/R.java.
rm -f $gen/com/talmedor/lotto/R.java

if [ ! -f $t/truststore.p12 ]; then
  keytool -genkeypair -alias feed -keyalg RSA -keysize 2048 -validity 3650 -dname CN=lotto-feed.example \
    -ext SAN=dns:lotto-feed.example,dns:lotto.example,dns:data.example,dns:lotteryhub.example \
    -keystore $t/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias feed -keystore $t/server.p12 -storepass changeit -file $t/server.cer
  keytool -importcert -noprompt -alias feed -file $t/server.cer -keystore $t/truststore.p12 -storetype PKCS12 -storepass changeit
fi
