#!/usr/bin/env bash
# Installs (when missing) and starts the services the engine and its tests use, all on 127.0.0.1:
# Redis on 6379, MariaDB on 3306 with database cedb (user ce, password ce) and its schema, HBase
# standalone (ZooKeeper on 2181) with table T_PAGE_RANK_BAIDU, and the search-site stand-in on 18080.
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

# HBase 1.7.2 standalone (master, region server and ZooKeeper on 2181 in one JVM) from the
# test-scope hbase-server dependency, with the host names the code fixes and the table
# T_PAGE_RANK_BAIDU. A killed server can't restart on its old data, so /tmp/hbase-ce is wiped on
# each start; its log is /tmp/hbase-ce/hbase.log.
grep -q ' hbase-zk' /etc/hosts || echo '127.0.0.1 hbase-zk queue-server-01 queue-server-02' >> /etc/hosts
HB=/tmp/hbase-ce
mkdir -p $HB/conf
[ $HB/cp.txt -nt pom.xml ] || mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=$HB/cp.txt
HBCP="$HB/conf:$(cat $HB/cp.txt)"
HBOPTS="-Xmx1g --add-opens java.base/java.nio=ALL-UNNAMED"
if ! (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null; then
	rm -rf $HB/root $HB/zk
	cat > $HB/conf/hbase-site.xml <<XML
<configuration>
	<property><name>hbase.cluster.distributed</name><value>false</value></property>
	<property><name>hbase.rootdir</name><value>file://$HB/root</value></property>
	<property><name>hbase.zookeeper.property.dataDir</name><value>$HB/zk</value></property>
	<property><name>hbase.zookeeper.property.clientPort</name><value>2181</value></property>
	<property><name>hbase.zookeeper.quorum</name><value>localhost</value></property>
	<property><name>hbase.master.hostname</name><value>localhost</value></property>
	<property><name>hbase.regionserver.hostname</name><value>localhost</value></property>
	<property><name>hbase.master.info.port</name><value>-1</value></property>
	<property><name>hbase.regionserver.info.port</name><value>-1</value></property>
</configuration>
XML
	printf '%s\n' 'log4j.rootLogger=WARN,A' 'log4j.appender.A=org.apache.log4j.ConsoleAppender' \
		'log4j.appender.A.layout=org.apache.log4j.PatternLayout' \
		'log4j.appender.A.layout.ConversionPattern=%d %p %c{1}: %m%n' > $HB/conf/log4j.properties
	(setsid java $HBOPTS -cp "$HBCP" org.apache.hadoop.hbase.master.HMaster start >$HB/hbase.log 2>&1 &)
fi
# Waits for ZooKeeper (up to 60 s), then for the server to answer (up to 90 s), and creates the
# table when it is missing.
cat > $HB/CreateTable.java <<'JAVA'
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.*;
import org.apache.hadoop.hbase.client.*;

public class CreateTable {
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		conf.set("hbase.client.retries.number", "1");
		TableName name = TableName.valueOf(args[0]);
		for (int i = 0; ; i++) {
			try (Connection c = ConnectionFactory.createConnection(conf); Admin admin = c.getAdmin()) {
				if (!admin.tableExists(name)) {
					HTableDescriptor htd = new HTableDescriptor(name);
					htd.addFamily(new HColumnDescriptor(args[1]));
					admin.createTable(htd);
				}
				return;
			} catch (Exception e) {
				if (i >= 90) throw e;
				Thread.sleep(1000);
			}
		}
	}
}
JAVA
for i in $(seq 1 60); do (exec 3<>/dev/tcp/127.0.0.1/2181) 2>/dev/null && break; sleep 1; done
java $HBOPTS -cp "$HBCP" $HB/CreateTable.java T_PAGE_RANK_BAIDU DATA >$HB/create.log 2>&1 \
	|| { tail -40 $HB/hbase.log $HB/create.log; exit 1; }

# Search-site stand-in (stubs/search_site.py): an HTTP proxy on 127.0.0.1:18080 that answers
# results-page requests from its own documents; its log is /tmp/search-site.log.
command -v python3 >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq python3 >/dev/null; }
if ! (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; then
	(setsid python3 stubs/search_site.py 18080 >/tmp/search-site.log 2>&1 &)
fi
for i in $(seq 1 20); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.5; done
echo "services up: hbase (zookeeper 127.0.0.1:2181, table T_PAGE_RANK_BAIDU), search-site stand-in 127.0.0.1:18080"
