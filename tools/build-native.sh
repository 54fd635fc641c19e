#!/usr/bin/env bash
# Builds the native mixer library libMetronomeMixer.so for this machine (x86_64 or aarch64) with
# its g++: the mixer and JNI glue in src/main/cpp, and the stand-in audio device in stubs/.
#
# Usage: tools/build-native.sh OUTDIR JAVA_HOME
#   OUTDIR     directory that receives libMetronomeMixer.so (created if missing)
#   JAVA_HOME  JDK whose include/ and include/linux/ hold the JNI headers
# Exits non-zero on any failure.
set -euo pipefail

if [ "$#" -ne 2 ]; then
    echo "usage: $0 OUTDIR JAVA_HOME" >&2
    exit 2
fi
outdir=$1
java_home=$2
root=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)

if [ ! -f "$java_home/include/jni.h" ] || [ ! -f "$java_home/include/linux/jni_md.h" ]; then
    echo "$0: no JNI headers under $java_home/include" >&2
    exit 1
fi

mkdir -p "$outdir"
g++ -std=c++17 -O2 -shared -fPIC -pthread -Wall \
    -I"$root/src/main/cpp" -I"$root/stubs" \
    -I"$java_home/include" -I"$java_home/include/linux" \
    "$root"/src/main/cpp/*.cpp "$root"/stubs/*.cpp \
    -o "$outdir/libMetronomeMixer.so"
