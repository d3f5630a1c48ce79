#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources phase, in the project root)
# after dependency:build-classpath wrote target/aars.txt, the AAR files in Maven's order.
#  1. unzips each AAR; its classes.jar and libs/*.jar go into target/classes,
#     which is on javac's and surefire's class paths;
#  2. aapt compiles src/main/res + every AAR's res (+ src/main/assets) into
#     target/resources.ap_, the APK Robolectric reads, and writes R.java for the
#     app package and for each AAR package with resources to target/generated-sources/r.
set -euo pipefail
shopt -s nullglob
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true   # the file has no final newline
for aar in "${aars[@]}"; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt (v1) reads <item type="id" name="x"/>, not aapt2's short form <id name="x"/>
    { grep -rlZ '<id ' "$d/res" || true; } | xargs -0 -r sed -i -e 's/<id /<item type="id" /g' -e 's#</id>#</item>#g'
    # aapt (v1) resolves an id only after its @+id: let every reference declare it
    { grep -rlZ '"@id/' "$d/res" || true; } | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
    # aapt (v1) takes a framework attribute in a styleable only without a format of its own
    { grep -rlZ 'format="[a-z|]*" name="android:' "$d/res" || true; } | xargs -0 -r sed -i 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then   # the library's code reads ids from its own R class
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
