#!/usr/bin/env bash
# Installs (when missing) and starts the MariaDB and Redis that Mercury needs on this machine,
# and creates the database user that src/main/resources/application.yml names.
set -euo pipefail

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server
fi

mysqladmin ping --silent >/dev/null 2>&1 || service mariadb start
redis-cli ping >/dev/null 2>&1 || service redis-server start

for i in $(seq 30); do
    mysqladmin ping --silent >/dev/null 2>&1 && redis-cli ping >/dev/null 2>&1 && break
    sleep 1
done

mysql -uroot <<'SQL'
CREATE USER IF NOT EXISTS 'mercury'@'localhost' IDENTIFIED BY 'mercury';
GRANT ALL PRIVILEGES ON `mercury%`.* TO 'mercury'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB and Redis are running"
