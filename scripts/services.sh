#!/usr/bin/env bash
# Installs (when missing) and starts the services the engine and its tests use, all on 127.0.0.1:
# Redis on 6379 and MariaDB on 3306 with database cedb (user ce, password ce).
# Safe to run again: what is installed or running already is left as it is.
set -e
cd "$(dirname "$0")/.."

need=""
command -v redis-server >/dev/null || need="$need redis-server"
command -v mariadbd >/dev/null || need="$need mariadb-server"
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
fi

# Redis
if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
	redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

# MariaDB
if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -uroot ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	[ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
	(mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
fi
for i in $(seq 1 60); do
	redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1 \
		&& mariadb-admin --protocol=tcp -h 127.0.0.1 -uroot ping >/dev/null 2>&1 && break
	sleep 1
done
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS cedb DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ce'@'localhost' IDENTIFIED BY 'ce';
CREATE USER IF NOT EXISTS 'ce'@'127.0.0.1' IDENTIFIED BY 'ce';
GRANT ALL ON cedb.* TO 'ce'@'localhost';
GRANT ALL ON cedb.* TO 'ce'@'127.0.0.1';
SQL
mariadb -uroot cedb < scripts/schema.sql
echo "services up: redis 127.0.0.1:6379, mariadb 127.0.0.1:3306/cedb"
