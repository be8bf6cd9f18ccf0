#!/usr/bin/env bash
# Starts the program as a user would: the server stand-in, then the launcher screen Login under Robolectric
# with a connection profile imported from a preferences file; types USER and PASSWORD, presses Log in and
# prints what the screen then shows.   Usage: bin/login.sh USER [PASSWORD]
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/server/start.sh >/dev/null
# the server's own data that a log-in reads: its build number
runuser -u postgres -- psql -X -q -p "${STANDIN_PG_PORT:-5432}" -d "${STANDIN_DSN:-merlin}" \
  -c "INSERT INTO machine (machine_type, build) SELECT 'S', '150.00' WHERE NOT EXISTS (SELECT 1 FROM machine WHERE machine_type = 'S')"
mvn -q -B -Dstyle.color=never test -Dtest=LoginRun -Dsurefire.failIfNoSpecifiedTests=false -Drun.user="${1:-}" -Drun.password="${2:-}" \
  2>&1 | grep -v 'WARN: Android SDK 3[67] requires Java 21'
