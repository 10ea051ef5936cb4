#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# the AAR files into $T/aar/main (compile/runtime scope) and $T/aar/test (test scope).
#  1. unzips each AAR and extracts its classes.jar (+ libs/*.jar) into target/classes
#     (main AARs) or target/test-classes (test AARs), so javac, kotlinc and surefire see them;
#  2. runs aapt over the app's res + every AAR's res (non-namespaced merge) to get
#     R.java for the app and for each library package (same ids) and the binary
#     resources APK that Robolectric loads (android_resource_apk).
set -euo pipefail
T=${1:?build dir}                 # absolute ${project.build.directory}
FRAMEWORK_RES=${2:?framework-res.apk}
GEN=$T/generated-sources/aapt
rm -rf "$GEN" "$T/aar/x" && mkdir -p "$GEN" "$T/aar/x" "$T/classes" "$T/test-classes"

# unzip is much faster than one JVM per `jar xf`; fall back to jar where it is missing
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }; else x() { (cd "$2" && jar xf "$1"); }; fi

res=(-S src/main/res)
pkgs=()
for scope in main test; do
  [ "$scope" = main ] && out=$T/classes || out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$out"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$d/res" ]; then
      # AARs are built by AAPT2; aapt (v1) rejects three of its forms, so rewrite them:
      # <id name=".."/> in values, a format="" on an android: attr inside a
      # <declare-styleable>, and "@id/x" pointing forward (aapt1 wants "@+id/x").
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      res+=(-S "$d/res")
    fi
    # a library needs its own R class only if it has (or references) resources
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
    fi
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" \
  --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"
echo "aapt: R for com.bravolin.wappstatussaver + $(echo "$extra" | tr ':' '\n' | wc -l) library packages"
