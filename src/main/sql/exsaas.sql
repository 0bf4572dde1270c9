-- Tables of the exsaas database (tenants and servers). Safe to run again.
CREATE TABLE IF NOT EXISTS SAAS_TENANT (
  tenant_id varchar(50) PRIMARY KEY,
  tenant_name varchar(100),
  dbjndi varchar(100),
  home_directory varchar(500),
  date_limit timestamp,
  user_limit integer,
  priority varchar(20),
  redirect varchar(500),
  server_id varchar(50)
);

CREATE TABLE IF NOT EXISTS SAAS_SERVER (
  server_id varchar(50) PRIMARY KEY,
  server_name varchar(100),
  ip varchar(50),
  port integer,
  description varchar(500)
);
