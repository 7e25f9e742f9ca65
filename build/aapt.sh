#!/usr/bin/env bash
# Build step run by the pom (maven-antrun-plugin, phase generate-sources), from the project root.
# 1. unzips each library aar (copied by maven-dependency-plugin into target/aar-files and target/test-aar-files),
#    and its classes onto the class path (target/classes, test-only aars into target/test-classes);
# 2. compiles src/main/res with the libraries' res (Debian's aapt 1, against framework-res.apk of API 29) into
#    target/resources.ap_, the resource package Robolectric reads;
# 3. compiles the library R classes once, and puts the app's R (package $APP_PACKAGE) into
#    target/generated-sources/r. The hand-written com.taldalio.login.R is never generated.
# Env: AAPT, FRAMEWORK_RES, APP_PACKAGE, TARGET (the build directory).
set -euo pipefail
T=${TARGET:-target}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=${APP_PACKAGE:-com.taldalio.hvmi}
APK=$T/resources.ap_
GEN=$T/generated-sources/r

# Up to date: nothing under res, the manifest or the libraries is newer than the package.
if [ -f "$APK" ] && [ -f "$GEN/${APP_PACKAGE//.//}/R.java" ] \
   && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$T/aar-files" "$T/test-aar-files" build/aapt.sh -newer "$APK" 2>/dev/null | head -1)" ]; then
  exit 0
fi

rm -rf "$T/aar" "$T/test-aar" "$T/aapt-r"
mkdir -p "$T/aar" "$T/test-aar" "$T/classes" "$T/test-classes" "$T/aapt-r" "$GEN"
unpack() { # aar-folder classes-folder unpack-folder
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$3/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qq -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    done
  done
}
unpack "$T/aar-files" "$T/classes" "$T/aar"
unpack "$T/test-aar-files" "$T/test-classes" "$T/test-aar"

# What aapt 1 rejects in these libraries' res, rewritten in the unpacked copies only.
find "$T"/aar/*/res -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
find "$T"/aar/*/res -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

res=(-S src/main/res)
pkgs=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "com.taldalio.login" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
"$AAPT" package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/aapt-r" --custom-package "$APP_PACKAGE" --extra-packages "$extra" -F "$APK"

app_r="${APP_PACKAGE//.//}/R.java"
mkdir -p "$GEN/$(dirname "$app_r")"
cp "$T/aapt-r/$app_r" "$GEN/$app_r"
find "$T/aapt-r" -name R.java ! -path "*/$app_r" > "$T/library-r.txt"
javac -J-Xmx2g -nowarn --release 8 -encoding UTF-8 -d "$T/classes" @"$T/library-r.txt"
