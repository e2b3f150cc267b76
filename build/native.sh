#!/bin/bash
# Builds the native stand-in (stubs/native) as libsiesecondscreenutil.so and libscecompanionutil.so
# into target/native, which surefire puts on java.library.path.
set -e
cd "$(dirname "$0")/.."
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
for lib in siesecondscreenutil scecompanionutil; do
    gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" \
        -o "target/native/lib$lib.so" stubs/native/companionutil_stub.c
done
