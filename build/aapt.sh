#!/usr/bin/env bash
# Build step run by Maven (pom.xml, exec-maven-plugin): unpacks the AARs, links the resources with
# Debian's aapt into R.java and resources.ap_, and puts the AARs' classes on the class paths.
# Usage: aapt.sh <build dir> main <framework-res.apk> | aapt.sh <build dir> test
set -euo pipefail
cd "$(dirname "$0")/.."
T=$1; shift
unpack() { # $1: folder of .aar files, $2: folder of unpacked AARs, $3: classes folder
  rm -rf "$2"; mkdir -p "$2" "$3"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d="$2/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -d "$3" -x META-INF/MANIFEST.MF module-info.class 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]
    done
  done
  return 0
}
if [ "$1" = test ]; then
  unpack $T/aar-test-files $T/aar-test $T/test-classes
  exit 0
fi
unpack $T/aar-files $T/aar $T/classes
# aapt1 reads neither <id name=".."/> nor format on android: attrs inside declare-styleable
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"\s+(name="android:[^"]+")#<attr \1#g' {} +
# aapt1 rejects a forward @id/x in a layout: link a copy in which non-values XML says @+id/
rm -rf $T/res-app; cp -r src/main/res $T/res-app
find $T/res-app -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
args=(-S $T/res-app); pkgs=()
for d in $T/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf $T/generated-sources/aapt; mkdir -p $T/generated-sources/aapt $T/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$2" \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_ "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# aapt1's R.java is mostly javadoc
find $T/generated-sources/aapt -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs; s#\n\s*\n#\n#g' {} +
