#!/usr/bin/env bash
# Builds the jar and runs the tests against a throwaway MariaDB server: the stand-in from
# stubs/mysql, copied to target/db with its own data folder, on 127.0.0.1:3407, with a database
# "shop" and a user "importer" made for the tests. The server stops when the tests end.
set -eu
cd "$(dirname "$0")"
rm -rf target/db && mkdir -p target/db
cp -r stubs/mysql target/db/ && echo "port=3407" > target/db/Updater.cfg
target/db/mysql/bin/mysqld.exe > target/db/server.log 2>&1 &
server=$!
trap 'kill $server; wait $server' EXIT
for i in $(seq 60); do
    mariadb-admin -h127.0.0.1 -P3407 -uroot ping > /dev/null 2>&1 && break
    sleep 1
done
mariadb -h127.0.0.1 -P3407 -uroot -e "CREATE DATABASE shop;
    CREATE USER importer IDENTIFIED BY 'secret'; GRANT ALL ON *.* TO importer;"
mvn -B package
