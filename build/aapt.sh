#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and makes R.java and the
# resources apk with Debian's aapt from the app's res and each AAR's res.
set -euo pipefail
aars=$1 unpacked=$2 classes=$3 testclasses=$4 rdir=$5 frameworkres=$6 apk=$7
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$unpacked" "$classes" "$testclasses" "$rdir" "$base/src/main/assets"

unpack() { # folder of AARs, where their classes go
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    true
  done
}
unpack "$aars/main" "$classes"
unpack "$aars/test" "$testclasses"

resargs=() packages=()
for aar in "$aars"/main/*.aar; do
  dir="$unpacked/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resargs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -A "$base/src/main/assets" -I "$frameworkres" -J "$rdir" -F "$apk" --extra-packages "$extra"
