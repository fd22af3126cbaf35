#!/usr/bin/env bash
# The start: builds the app, starts the stand-in server (stubs/server) alone, then sets the app
# going on Robolectric through its launcher (AppStart), which prints the screen it shows and draws
# it into target/screen.png. The stand-in stops with it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/test.classpath)" -Dstandin.keystore=target/stubs/tls.p12 \
    standin.ServidorMonitoramento &
servidor=$!
trap 'kill $servidor' EXIT
for _ in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done
mvn -B -q surefire:test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
