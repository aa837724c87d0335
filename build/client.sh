#!/usr/bin/env bash
# The example Thrift client, against the app started by build/start.sh: bash build/client.sh [host]
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.talrator.autotest.ThriftExampleClient "${1:-127.0.0.1}"
