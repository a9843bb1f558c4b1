#!/usr/bin/env bash
# Starts a local MariaDB for the CAC stand-in database: Debian's mariadb-server on 127.0.0.1:3306
# (the port getCACPort() gives by default), root reachable over TCP with an empty password as the
# program connects, and stubs/cac/schema.sql loaded (database bdmds). Run it as root; running it
# again leaves a running server as it is and only reapplies the (idempotent) SQL.
set -euo pipefail
cd "$(dirname "$0")"

DATADIR=/var/lib/mysql
SOCKET=/run/mysqld/mysqld.sock
PORT=3306

if ! mariadb-admin --socket=$SOCKET -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    if [ ! -d $DATADIR/mysql ]; then
        mariadb-install-db --user=mysql --datadir=$DATADIR >/dev/null
    fi
    setsid mariadbd --user=mysql --datadir=$DATADIR --bind-address=127.0.0.1 --port=$PORT \
        --socket=$SOCKET --log-error=/tmp/cac-mariadb.log </dev/null >/dev/null 2>&1 &
    for i in $(seq 1 60); do
        mariadb-admin --socket=$SOCKET -uroot ping >/dev/null 2>&1 && break
        if [ "$i" = 60 ]; then
            echo "MariaDB did not start; see /tmp/cac-mariadb.log" >&2
            exit 1
        fi
        sleep 1
    done
fi

# root defaults to unix_socket authentication; JDBC logs in over TCP with an empty password.
mariadb --socket=$SOCKET -uroot <<'SQL'
ALTER USER 'root'@'localhost' IDENTIFIED VIA mysql_native_password USING PASSWORD('') OR unix_socket;
CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING PASSWORD('');
GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
FLUSH PRIVILEGES;
SQL
mariadb --socket=$SOCKET -uroot < schema.sql

mariadb --protocol=tcp -h127.0.0.1 -P$PORT -uroot -e 'SELECT COUNT(*) AS perfiles FROM bdmds.APP_PERFILES' >/dev/null
echo "MariaDB ready on 127.0.0.1:$PORT with database bdmds"
