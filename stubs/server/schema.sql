-- Tables for the stand-in server's PostgreSQL database: only what the app's reachable SQL needs,
-- in their plainest form. Idempotent (applied by start.sh on every start). No data rows: a run
-- makes the data it needs itself.

-- Login's build check: SELECT build FROM machine WHERE machine.machine_type = 'S' LIMIT 1;
CREATE TABLE IF NOT EXISTS machine (
    machine_type varchar(1),
    build        varchar(20)
);
