#!/bin/bash
# Unpacks the AARs (their classes.jar into target/classes, androidx.test:monitor's into
# target/test-classes), compiles their resources and the app's with aapt2 and links them against
# Debian's framework-res.apk into target/res/resources.ap_, writing R for the app and each AAR.
set -e
target=$1; root=$(dirname "$0"); out=$target/res
rm -rf "$out"; mkdir -p "$out/flat" "$out/java" "$target/classes" "$target/test-classes"
unpack() { rm -rf "$target/aar/$2"; mkdir -p "$target/aar/$2"; (cd "$target/aar/$2" && jar xf "$1"); (cd "$3" && jar xf "$target/aar/$2/classes.jar"); }
for aar in "$target"/aar-test/*.aar; do unpack "$aar" test-$(basename "$aar" .aar) "$target/test-classes"; done
args=(); packages=com.fennetix.v9.androidapp
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar); lib=$target/aar/$name
  unpack "$aar" "$name" "$target/classes"
  [ -d "$lib/res" ] && aapt2 compile --dir "$lib/res" -o "$out/flat/$name.zip" && args+=(-R "$out/flat/$name.zip")
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
done
aapt2 compile --dir "$root/src/main/res" -o "$out/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest "$root/src/main/AndroidManifest.xml" \
  --java "$out/java" --auto-add-overlay --extra-packages "$packages" --stable-ids "$root/src/main/stable-ids.txt" \
  "${args[@]}" -R "$out/flat/app.zip" -o "$out/resources.ap_"
