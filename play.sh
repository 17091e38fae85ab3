#!/usr/bin/env bash
# Builds the game, starts the score-server stand-in on port 8099 (the one race.jad names) and
# opens the game in a MicroEmulator phone window (under xvfb-run -a where there is no display).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes ScoreServer 8099 &
trap 'kill $!' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --usesystemclassloader --propertiesjad race.jad MainMidlet
