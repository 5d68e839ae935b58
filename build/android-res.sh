#!/usr/bin/env bash
# Build step run by Maven (process-resources): unpacks the AARs that maven-dependency-plugin copied
# into target/aars, puts their classes on the class path, and packages the app's manifest and
# resources with theirs through Debian's aapt into target/resources.ap_ for Robolectric. The
# libraries' R classes are compiled into target/classes; the app's own R stays src/main/java/R.java.
set -euo pipefail
framework_res=$1
t=target
res_dirs=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$t/classes
  [ "$scope" = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/$scope/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    if [ -d "$d/res" ]; then
      # aapt1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
      res_dirs+=(-S "$d/res")
    fi
  done
done
rm -rf "$t/gen" && mkdir -p "$t/gen"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework_res" \
  -F "$t/resources.ap_" -m -J "$t/gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
find "$t/gen" -name R.java ! -path '*/com/example/iksmonitor/*' -print0 | xargs -0 javac -nowarn -d "$t/classes"
