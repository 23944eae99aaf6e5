#!/usr/bin/env bash
# Developer aid: compiles main sources (offline) and prints javac's errors, one per line, sorted by file.
cd "$(dirname "$0")/.."
mvn -o -q -B compile 2>&1 | grep -E '^\[ERROR\] /' | sed 's#^\[ERROR\] /work/main/##' | sort | uniq
