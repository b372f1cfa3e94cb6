#!/bin/sh
# Builds the native stand-ins (stubs/native/<name>.c -> <out>/lib<name>.so) that the app's
# System.loadLibrary calls find through -Djava.library.path.
set -e
out=${1:-target/native}
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
dir=$(dirname "$0")
for src in "$dir"/*.c; do
	[ -e "$src" ] || continue
	name=$(basename "$src" .c)
	libs=""
	grep -q "libavcodec" "$src" && libs="-lavcodec -lswscale -lavutil"
	gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$src" $libs
done
