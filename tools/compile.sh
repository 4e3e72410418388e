#!/usr/bin/env bash
# Quick whole-tree javac check for developers (needs one `mvn generate-sources` run first).
# Prints javac's errors; writes classes into a throw-away folder.
root=$(cd "$(dirname "$0")/.." && pwd)
out=$(mktemp -d)
find "$root/src/main/java" "$root/stubs" "$root/target/generated-sources/r" -name '*.java' 2>/dev/null \
  | grep -vE '/src/main/java/(app/crypto|app/decoder|app/scan|app/realm|d0|com/neovisionaries)/' > "$out/sources"
javac -nowarn -Xmaxerrs 10000 -encoding UTF-8 -source 11 -target 11 -d "$out" \
  -cp "$root/target/classes:$(cat "$root/target/cp.txt")" @"$out/sources" 2>&1 | grep -v '^Note:'
rm -rf "$out"
