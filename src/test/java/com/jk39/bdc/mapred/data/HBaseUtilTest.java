/*
 * Creates a table with a fresh name and family F, writes four rows through HBaseUtil.getPut, and
 * reads them back with getResult and getResultScanner. At the end it disables the table and then
 * deletes it.
 */
package com.jk39.bdc.mapred.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class HBaseUtilTest {

    @Test(timeout = 60000)
    public void createPutGetAndScan() throws Exception {
        String t = "T_BDC_TEST_" + System.nanoTime();
        HBaseUtil.createTable(t, "F");
        HTable table = HBaseUtil.getHTable(t);
        // k1 passes a null qualifier while k2 and k4 pass an empty one; all three land in the
        // empty-qualifier cell. k3 writes under q instead.
        table.put(HBaseUtil.getPut("k1", "F", null, "on"));
        table.put(HBaseUtil.getPut("k2", "F", "", "off"));
        table.put(HBaseUtil.getPut("k3", "F", "q", "on"));
        table.put(HBaseUtil.getPut("k4", "F", "", "on"));
        table.close();
        assertEquals("off", Bytes.toString(HBaseUtil.getResult(t, "k2").getValue(Bytes.toBytes("F"), null)));
        // Rows k1 to k3 whose empty-qualifier cell is "on".
        List<String> rows = new ArrayList<>();
        ResultScanner rs = HBaseUtil.getResultScanner(t, "F", "on", "k1", "k4");
        for (Result r : rs) {
            rows.add(Bytes.toString(r.getRow()));
        }
        rs.close();
        // k2 holds "off", k3's "on" sits under q, and k4 is the stop row, which the scan excludes,
        // so only k1 is left.
        assertEquals("[k1]", rows.toString());
        HBaseAdmin admin = HBaseUtil.getHBaseAdmin();
        // HBase requires a table to be disabled before deleteTable.
        admin.disableTable(t);
        admin.deleteTable(t);
        admin.close();
    }
}
