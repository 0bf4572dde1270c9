#!/usr/bin/env bash
# Starts PostgreSQL and creates what the application needs, each step safe to repeat:
# role exoa (password exoa), databases exoa and exsaas with their schema, and any further
# databases named as arguments (tenant databases, given the exoa schema).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

read -r PG_VERSION PG_CLUSTER < <(pg_lsclusters -h | awk 'NR==1 {print $1, $2}')
pg_ctlcluster "$PG_VERSION" "$PG_CLUSTER" start >/dev/null 2>&1 || true
until pg_isready -q -h 127.0.0.1; do sleep 1; done

as_postgres() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAq "$@"; }

if [ -z "$(as_postgres -c "select 1 from pg_roles where rolname = 'exoa'")" ]; then
  as_postgres -c "create role exoa login password 'exoa'"
fi

create_db() {
  if [ -z "$(as_postgres -c "select 1 from pg_database where datname = '$1'")" ]; then
    as_postgres -c "create database $1 owner exoa encoding 'UTF8' template template0"
  fi
  PGPASSWORD=exoa PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U exoa -d "$1" -f "src/main/sql/$2"
}

create_db exoa exoa.sql
create_db exsaas exsaas.sql
for tenant_db in "$@"; do
  create_db "$tenant_db" exoa.sql
done
