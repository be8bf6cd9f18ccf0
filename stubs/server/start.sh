#!/usr/bin/env bash
# Starts the stand-in for the app's SOAP server (not the real server): Debian's PostgreSQL with
# the datasource database and schema.sql, then StandInServer.java in the background.
# Env: STANDIN_PORT (8731), STANDIN_DSN (merlin), STANDIN_PG_PORT (5432), STANDIN_PG_PASSWORD (standin).
set -euo pipefail

DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
export STANDIN_PORT="${STANDIN_PORT:-8731}"
export STANDIN_PG_PORT="${STANDIN_PG_PORT:-5432}"
export STANDIN_PG_USER="${STANDIN_PG_USER:-postgres}"
export STANDIN_PG_PASSWORD="${STANDIN_PG_PASSWORD:-standin}"
DSN="${STANDIN_DSN:-merlin}"
TARGET="$DIR/target"
JAR="$TARGET/lib/postgresql-42.7.4.jar"
PIDFILE="$TARGET/server.pid"
LOG="$TARGET/server.log"
mkdir -p "$TARGET/lib"

# 1. PostgreSQL (Debian's package), its cluster started.
if ! command -v pg_ctlcluster >/dev/null || ! command -v psql >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
PGVER="$(ls /usr/lib/postgresql | sort -V | tail -n 1)"
if [ ! -d "/etc/postgresql/$PGVER/main" ]; then
    pg_createcluster -p "$STANDIN_PG_PORT" "$PGVER" main
fi
if ! pg_ctlcluster "$PGVER" main status >/dev/null 2>&1; then
    pg_ctlcluster "$PGVER" main start
fi

pg() { runuser -u postgres -- env PGOPTIONS='-c client_min_messages=warning' \
    psql -X -q -v ON_ERROR_STOP=1 -p "$STANDIN_PG_PORT" "$@"; }
for _ in $(seq 1 60); do pg -d postgres -c 'SELECT 1' >/dev/null 2>&1 && break; sleep 0.5; done

# 2. The role's password, the datasource database, its tables.
pg -d postgres -v pw="$STANDIN_PG_PASSWORD" -v dsn="$DSN" <<'SQL'
ALTER ROLE postgres PASSWORD :'pw';
SELECT format('CREATE DATABASE %I', :'dsn') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'dsn')
\gexec
SQL
pg -d "$DSN" < "$DIR/schema.sql"

# 3. The PostgreSQL JDBC driver, from Maven.
if [ ! -f "$JAR" ]; then
    if ! (cd "$TARGET" && mvn -q -B dependency:copy -Dartifact=org.postgresql:postgresql:42.7.4 \
            -DoutputDirectory="$TARGET/lib") >"$TARGET/mvn.log" 2>&1; then
        cat "$TARGET/mvn.log" >&2
        exit 1
    fi
fi

# 4. The server: a previous one of ours is stopped first, so the current code runs.
if [ -f "$PIDFILE" ]; then
    OLD="$(cat "$PIDFILE")"
    if [ -n "$OLD" ] && grep -qa StandInServer.java "/proc/$OLD/cmdline" 2>/dev/null; then
        kill "$OLD"
        for _ in $(seq 1 40); do kill -0 "$OLD" 2>/dev/null || break; sleep 0.25; done
    fi
    rm -f "$PIDFILE"
fi
port_answers() { (exec 3<>"/dev/tcp/127.0.0.1/$STANDIN_PORT") 2>/dev/null; }
if port_answers; then
    # a stand-in started from another checkout of the project serves as well
    if pgrep -f 'StandInServer[.]java' >/dev/null; then
        echo "http://127.0.0.1:$STANDIN_PORT/"
        exit 0
    fi
    echo "start.sh: port $STANDIN_PORT is taken by a process this script did not start; stop it or set STANDIN_PORT" >&2
    exit 1
fi
nohup java -cp "$JAR" "$DIR/StandInServer.java" >>"$LOG" 2>&1 </dev/null &
echo $! >"$PIDFILE"

for _ in $(seq 1 60); do
    if port_answers; then
        echo "http://127.0.0.1:$STANDIN_PORT/"
        exit 0
    fi
    if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then break; fi
    sleep 0.5
done
echo "start.sh: the stand-in server did not come up; last lines of $LOG:" >&2
tail -n 20 "$LOG" >&2
exit 1
