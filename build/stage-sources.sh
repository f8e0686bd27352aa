#!/usr/bin/env bash
# Lays out the packages in the build under target/staged-src, hard links to their files in
# src/main/java, so that the compilers see one source root with the packages' real paths.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/staged-src
for package in $*; do
    mkdir -p "target/staged-src/$(dirname "$package")"
    cp -rl "src/main/java/$package" "target/staged-src/$package"
done
