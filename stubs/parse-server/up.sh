#!/usr/bin/env bash
# Prepares this machine for the app's build and tests, and starts the local Parse server
# (index.js, the stand-in for the hosted Parse service) on PostgreSQL. What it starts is
# written to /tmp/velroria-started, which down.sh reads to stop it again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
state=/tmp/velroria-started

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
command -v node >/dev/null || need+=(nodejs npm)
command -v curl >/dev/null || need+=(curl)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

cluster=$(pg_lsclusters -h | head -n 1)
if [ -z "$cluster" ]; then
    pg_createcluster 15 main >/dev/null
    cluster=$(pg_lsclusters -h | head -n 1)
fi
read -r pgver pgname pgport pgstatus _ <<<"$cluster"
if [ "$pgstatus" != online ]; then
    pg_ctlcluster "$pgver" "$pgname" start
    echo "pg $pgver $pgname" >> "$state"
fi
psql_pg() { runuser -u postgres -- psql -p "$pgport" -tAc "$1"; }
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='velroria'")" = 1 ] ||
    psql_pg "CREATE ROLE velroria LOGIN PASSWORD 'velroria'" >/dev/null
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='velroria'")" = 1 ] ||
    psql_pg "CREATE DATABASE velroria OWNER velroria" >/dev/null

health=http://127.0.0.1:1337/parse/health
if ! curl -sf "$health" >/dev/null; then
    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
    export PARSE_DATABASE_URI="postgres://velroria:velroria@127.0.0.1:$pgport/velroria"
    cd "$here"
    nohup node index.js > /tmp/velroria-parse.log 2>&1 &
    echo "node $!" >> "$state"
    for _ in $(seq 1 120); do
        curl -sf "$health" >/dev/null && break
        sleep 1
    done
    curl -sf "$health" >/dev/null || { cat /tmp/velroria-parse.log; exit 1; }
fi
echo "Parse server up on http://127.0.0.1:1337/parse (output: /tmp/velroria-parse.log)"
