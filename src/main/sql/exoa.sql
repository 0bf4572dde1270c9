-- Tables of the exoa database. Safe to run again.
CREATE TABLE IF NOT EXISTS mv_option_list (
  option_id integer PRIMARY KEY,
  type varchar(50),
  name varchar(100),
  content varchar(500)
);

CREATE TABLE IF NOT EXISTS timer_service (
  id integer PRIMARY KEY,
  name varchar(100),
  class_name varchar(200),
  status smallint,
  first_time timestamp,
  date_time bigint,
  first_delay bigint,
  period bigint,
  allow_times integer,
  start_flag smallint
);

CREATE TABLE IF NOT EXISTS um_key (
  name varchar(100) PRIMARY KEY,
  value integer
);

CREATE TABLE IF NOT EXISTS log_message (
  id varchar(100) PRIMARY KEY,
  ip varchar(50),
  username varchar(100),
  machine varchar(100),
  type integer,
  description varchar(2000),
  source varchar(200),
  event varchar(200),
  category_id integer,
  logtime timestamp
);

CREATE TABLE IF NOT EXISTS log_category (
  id integer PRIMARY KEY,
  display_columns varchar(100),
  past_days smallint
);

CREATE TABLE IF NOT EXISTS attachFile (
  AttachID integer PRIMARY KEY,
  ModuleID varchar(100),
  RecordID integer,
  AttachName varchar(255),
  AttachType varchar(50),
  AttachFile varchar(255),
  AttachDir varchar(500),
  Summary varchar(1000),
  owner varchar(100),
  contentType varchar(100)
);

CREATE TABLE IF NOT EXISTS Counter (
  name varchar(100) PRIMARY KEY,
  counter integer
);

CREATE TABLE IF NOT EXISTS cache_sync (
  cache_key varchar(200) PRIMARY KEY,
  sync_time timestamp,
  sync_version integer
);
