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

-- Sales orders, their packages and routes: Move Packages' route look-up (SOPMovePackages) and the pick
-- summary's label flag (SOPPickSummary, hht_flag).
CREATE TABLE IF NOT EXISTS sophead (
    company     integer,
    depot       varchar(10),
    sales_order varchar(20),
    order_type  varchar(1),
    hht_flag    integer,
    user_picked integer
);
CREATE TABLE IF NOT EXISTS soppackagehead (
    company            integer,
    depot              varchar(10),
    sales_order        varchar(20),
    sales_order_suffix integer,
    reference          varchar(50)
);
CREATE TABLE IF NOT EXISTS routedet (
    routeheadid        integer,
    sales_order        varchar(20),
    sales_order_suffix integer
);
CREATE TABLE IF NOT EXISTS routehead (
    routeheadid integer
);

-- Purchase orders, consignments and containers: the GRN screens' lock flags (WebService's
-- setPurchaseOrderLockStatus, setPOPConsignmentLockStatus, setPOPContainerLockStatus).
CREATE TABLE IF NOT EXISTS pophead (
    keyfield    integer,
    company     integer,
    sales_order varchar(20),
    flag_lock   integer
);
CREATE TABLE IF NOT EXISTS popdet (
    keyfield          integer,
    pophead_keyfield integer
);
CREATE TABLE IF NOT EXISTS popconsignmenthead (
    popconsignmentheadid integer,
    flag_lock            integer,
    supplier             varchar(20)
);
-- A consignment's supplier and lines (POPGrnLineList.linesSql), and the stock part that POPGrnLine looks
-- up for the part typed (by part, main MPN or barcode).
ALTER TABLE popconsignmenthead ADD COLUMN IF NOT EXISTS supplier varchar(20);
CREATE TABLE IF NOT EXISTS popconsignmentdet (
    popconsignmentdetid  integer,
    popconsignmentheadid integer,
    company              integer,
    depot                varchar(10),
    part                 varchar(50),
    purchase_order       varchar(20),
    qty_advised          numeric,
    qty_received         numeric
);
CREATE TABLE IF NOT EXISTS stock (
    company       integer,
    depot         varchar(10),
    part          varchar(50),
    desc1         varchar(100),
    wines_flag    integer,
    uoi           integer,
    dp            integer,
    bin           varchar(20),
    stock_type    integer,
    main_mpn      varchar(50),
    main_supplier varchar(20),
    flag_serial   integer
);
CREATE TABLE IF NOT EXISTS barcode (
    company integer,
    depot   varchar(10),
    part    varchar(50),
    barcode varchar(50)
);
CREATE TABLE IF NOT EXISTS popcontainerdet (
    popcontainerid integer,
    popdetid       integer
);

-- fn_syslogcreate(company, user, depot, type, number, accounts, '', settings) (WebService.SyslogCreate) stores
-- its arguments; the caller reads its answer with Boolean.parseBoolean, so it answers 'true'.
CREATE TABLE IF NOT EXISTS syslogcreate (
    company  integer,
    usernum  integer,
    depot    text,
    type     text,
    number   integer,
    accounts text,
    extra    text,
    settings text
);
CREATE OR REPLACE FUNCTION fn_syslogcreate(integer, integer, text, text, integer, text, text, text) RETURNS text
    LANGUAGE sql AS $$
    INSERT INTO syslogcreate VALUES ($1, $2, $3, $4, $5, $6, $7, $8);
    SELECT 'true'::text
$$;

-- fn_errloginsert(user, machine, dateandtime, message, type) (WebService.ErrorLogInsert, which every
-- Common.WriteLog calls) stores its arguments; the caller reads a number (-1 and under are failures): 1.
CREATE TABLE IF NOT EXISTS errloginsert (
    usernum     integer,
    machine     integer,
    dateandtime text,
    message     text,
    type        text
);
CREATE OR REPLACE FUNCTION fn_errloginsert(integer, integer, text, text, text) RETURNS integer
    LANGUAGE sql AS $$
    INSERT INTO errloginsert VALUES ($1, $2, $3, $4, $5);
    SELECT 1
$$;
