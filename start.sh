#!/usr/bin/env bash
# Start: builds the app, then opens MainActivity under Robolectric with the stand-in ring (stubs/android).
# Reads one action a line from standard input and prints the screen after each (README, "Start").
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" ru.tormeto.callmer2.stubs.PhoneKt
