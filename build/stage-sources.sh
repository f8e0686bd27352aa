#!/usr/bin/env bash
# Lays out the packages in the build under target/staged-src, hard links to their files in
# src/main/java, so that the compilers see one source root with the packages' real paths.
# An entry is a package folder (with its subpackages) or a pattern of files in src/main/java,
# such as kr/co/sysavan/pinkfongid/*.* for a package's own files alone; an entry that starts
# with ! takes files or folders out again.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/staged-src
set -f
for entry in $*; do
    set +f
    if [[ $entry == !* ]]; then
        rm -rf target/staged-src/${entry#!}
        set -f
        continue
    fi
    for path in src/main/java/$entry; do
        staged="target/staged-src/${path#src/main/java/}"
        mkdir -p "$(dirname "$staged")"
        cp -rl "$path" "$staged"
    done
    set -f
done
