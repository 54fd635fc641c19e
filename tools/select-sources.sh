#!/bin/bash
# usage: select-sources.sh SRC_DIR DEST_DIR LIST
# Links every .kt/.java file under SRC_DIR into DEST_DIR except those named in LIST (paths relative to SRC_DIR,
# whitespace separated): the first-commit files that are not built yet. kotlinc and javac compile DEST_DIR.
set -euo pipefail
src=$(realpath "$1") dest=$2 list=$3
rm -rf "$dest"; mkdir -p "$dest"
excluded=$(mktemp)
printf '%s\n' $list | sort -u > "$excluded"
while read -r f; do
  [ -z "$f" ] || [ -e "$src/$f" ] || { echo "select-sources: '$f' is on the not-built list but absent" >&2; exit 1; }
done < "$excluded"
n=0
while read -r f; do
  mkdir -p "$dest/$(dirname "$f")"; ln -s "$src/$f" "$dest/$f"; n=$((n+1))
done < <(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort | comm -23 - "$excluded")
echo "select-sources: $n files built, $(grep -c . "$excluded") not built yet"
rm -f "$excluded"
