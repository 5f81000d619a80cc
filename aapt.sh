#!/usr/bin/env bash
# Run by Maven after it copies the AARs into target/aar: unpacks them, puts their classes in
# target/classes, and has Debian's aapt make R (compiled here) and target/res.apk from src/main and their res.
set -e
cd "$(dirname "$0")"
mkdir -p target/classes target/r
pkgs=() res=()
for f in target/aar/*.aar; do
  a=${f%.aar}
  [ -d $a ] || unzip -qo $f -d $a
  [ ! -f $a/classes.jar ] || unzip -qo $a/classes.jar -d target/classes
  [ -d $a/res ] || continue
  # aapt 1 refuses <id name="x"/>, and framework-res (API 29) has no lStar.
  find $a/res -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g; /<attr name="android:lStar"\/>/d' {} +
  res+=(-S $a/res)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml))
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets --auto-add-overlay \
  --extra-packages $(IFS=:; echo "${pkgs[*]}") -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/res.apk
javac -nowarn -d target/classes $(find target/r -name R.java)
