#!/usr/bin/env bash
# Starts RabbitMQ (installed when missing) and PostgreSQL; creates the database cms from stubs/schema.sql.
set -e
cd "$(dirname "$0")"
command -v rabbitmq-server >/dev/null || { apt-get update && apt-get install -y rabbitmq-server; }
rabbitmqctl status >/dev/null 2>&1 || rabbitmq-server -detached
service postgresql status >/dev/null || rm -f /var/run/postgresql/.s.PGSQL.*.lock
service postgresql start
rabbitmqctl wait --timeout 60 /var/lib/rabbitmq/mnesia/rabbit@$(hostname -s).pid
su postgres -c "psql -qc \"ALTER USER postgres PASSWORD 'postgres'\""
su postgres -c "createdb cms" && su postgres -c "psql -q -d cms" < stubs/schema.sql || echo "database cms is there"
