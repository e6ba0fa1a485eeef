#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class path (test AARs on the test class path), and links
# the app's resources with theirs through Debian's aapt into R sources and target/resources.ap_.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=com.veldenia.reference.enrollfragment
for scope in main test; do
  dest=$t/classes
  if [ $scope = test ]; then dest=$t/test-classes; fi
  for aar in $t/aars/$scope/*.aar; do
    if [ ! -e "$aar" ]; then continue; fi
    d=$t/aar/$(basename "$aar" .aar)
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ $scope = test ]; then continue; fi
    if [ -d "$d/res" ]; then
      # aapt v1 rejects <id name="..."/> in values files
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      res+=(-S "$d/res")
    fi
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$pkgs"
