/*
 * Static helpers for HBase admin and data access, each building a fresh client configuration
 * pointed at ZooKeeper port 2181 and quorum hbase-zk. createTable and getHTableDescriptor open an
 * HBaseAdmin and close it before returning, and getResult does the same with an HTable. getPut
 * only builds a Put without writing it, and getResultScanner hands back an open scanner.
 */
package com.jk39.bdc.mapred.data;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseUtil {

    public static Configuration getConfiguration() {
        Configuration conf = HBaseConfiguration.create();
        conf.set("hbase.zookeeper.property.clientPort", "2181");
        conf.set("hbase.zookeeper.quorum", "hbase-zk");
        return conf;
    }

    /**
     * Each call opens a new admin; the caller must close it.
     */
    public static HBaseAdmin getHBaseAdmin() throws IOException {
        return new HBaseAdmin(getConfiguration());
    }

    /**
     * One column family per name given, with default settings; with no names the descriptor has no
     * families.
     */
    public static void createTable(String tableName, String... columnFamilies) throws IOException {
        HTableDescriptor htd = new HTableDescriptor(Bytes.toBytes(tableName));
        for (String columnFamily : columnFamilies) {
            htd.addFamily(new HColumnDescriptor(columnFamily));
        }
        try (HBaseAdmin admin = getHBaseAdmin()) {
            admin.createTable(htd);
        }
    }

    public static HTableDescriptor getHTableDescriptor(byte[] tableName) throws IOException {
        try (HBaseAdmin admin = getHBaseAdmin()) {
            return admin.getTableDescriptor(tableName);
        }
    }

    public static HTable getHTable(String tableName) throws IOException {
        return new HTable(getConfiguration(), tableName);
    }

    public static Put getPut(String row, String columnFamily, String qualifier, String value)
        throws IOException {
        Put put = new Put(Bytes.toBytes(row));
        // A null or empty qualifier writes the cell with a null qualifier in the given family.
        if (qualifier == null || "".equals(qualifier)) {
            put.addImmutable(Bytes.toBytes(columnFamily), null, Bytes.toBytes(value));
        } else {
            put.addImmutable(Bytes.toBytes(columnFamily), Bytes.toBytes(qualifier),
                Bytes.toBytes(value));
        }
        return put;
    }

    /**
     * The Result is returned after the table closes; it already holds the row's cells.
     */
    public static Result getResult(String tableName, String row) throws IOException {
        Get get = new Get(Bytes.toBytes(row));
        try (HTable htable = getHTable(tableName)) {
            return htable.get(get);
        }
    }

    /**
     * Scans rows from begin, inclusive, to end, exclusive, reading only the family's
     * null-qualifier column and keeping rows whose value there equals queryCondition. With a
     * single filter, MUST_PASS_ONE gives the same result as that filter alone. The caller must
     * close the returned scanner.
     */
    public static ResultScanner getResultScanner(String tableName, String columnFamily,
        String queryCondition, String begin, String end) throws IOException {
        Scan scan = new Scan();
        scan.setStartRow(Bytes.toBytes(begin));
        scan.setStopRow(Bytes.toBytes(end));
        scan.addColumn(Bytes.toBytes(columnFamily), null);
        Filter filter = new SingleColumnValueFilter(Bytes.toBytes(columnFamily), null,
            CompareFilter.CompareOp.EQUAL, Bytes.toBytes(queryCondition));
        FilterList filterList = new FilterList(FilterList.Operator.MUST_PASS_ONE, Arrays.asList(filter));
        scan.setFilter(filterList);
        HTable htable = getHTable(tableName);
        // The table stays open: closing it would stop the scanner it returns.
        return htable.getScanner(scan);
    }

}
