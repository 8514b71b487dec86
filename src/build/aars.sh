#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1: their classes go to $2 (the test-only ones to $3), and
# aapt makes R in $4 and the resources file $5 from the app's res/ and assets/ and theirs.
set -euo pipefail
aars=$1 classes=$2 test_classes=$3 gen=$4 apk=$5
mkdir -p "$classes" "$test_classes" "$gen"
res=() packages=com.zalsano.joburg2c.view
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$dir") in androidx.test.*) target=$test_classes ;; *) target=$classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target" && jar xf "$jar")
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$apk" \
  --extra-packages "$packages"
