#!/usr/bin/env bash
# Starts the app in Robolectric (see README): bash build/start.sh [seconds]
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.talrator.autotest.AppStart "${1:-0}"
