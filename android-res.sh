#!/bin/bash
# Part of the build (generate-sources): puts the classes of the AARs that Maven copied into target/aar on the
# class paths (the app's into target/classes, the test-only ones into target/test-classes), and links the app's
# resources with theirs through Debian's aapt into R (target/generated-sources/r) and target/resources.ap_.
set -e
cd "$(dirname "$0")/target"
rm -rf aar-x
mkdir -p aar-x classes test-classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" -d "aar-x/$name"
  if [ ! -e "aar-app/$name.aar" ]; then
    unzip -qo "aar-x/$name/classes.jar" -d test-classes
    continue
  fi
  unzip -qo "aar-x/$name/classes.jar" -d classes
  if [ -d "aar-x/$name/res" ]; then
    res+=(-S "aar-x/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-x/$name/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
