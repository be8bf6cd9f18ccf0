-- Tables for the stand-in server's PostgreSQL database: only what the app's reachable SQL needs,
-- in their plainest form. Idempotent (applied by start.sh on every start). No data rows: a run
-- makes the data it needs itself.

-- Login's build check: SELECT build FROM machine WHERE machine.machine_type = 'S' LIMIT 1;
CREATE TABLE IF NOT EXISTS machine (
    machine_type varchar(1),
    build        varchar(20)
);

-- System control values and the server function that reads them, syscontrolgetvalue(company, user,
-- depot, type, number): StockTakeInput's part look-up asks for Stock/22 before its licence check.
-- A value not set answers ''.
CREATE TABLE IF NOT EXISTS syscontrol (
    company    integer,
    depot      varchar(10),
    acc_type   varchar(20),
    acc_number integer,
    value      varchar(254)
);
CREATE OR REPLACE FUNCTION syscontrolgetvalue(integer, integer, varchar, varchar, integer) RETURNS varchar
    LANGUAGE sql STABLE AS $$
    SELECT COALESCE((SELECT value FROM syscontrol
                     WHERE company = $1 AND depot = $3 AND acc_type = $4 AND acc_number = $5 LIMIT 1), '')
$$;
