#!/usr/bin/env bash
# The app's start under Robolectric (see README): builds, then runs AppStart with this shell's
# standard input and output.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.classpath </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" com.talbevio.android.host.AppStart
