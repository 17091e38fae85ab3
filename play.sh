#!/usr/bin/env bash
# Builds the game and opens it in a MicroEmulator phone window (under xvfb-run -a where there is no display).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --usesystemclassloader --propertiesjad race.jad MainMidlet
