/*
 * Stores and reads per-keyword rank details in HBase through one shared connection. The single
 * instance is built when the class loads: the constructor makes a ForkJoinPool, loads the client
 * configuration, opens the connection with that pool and reads every region location of the
 * TBN_BAIDU table. The write methods turn a PageRankVO's rank map into cells of one row keyed by
 * the keyword id, and queryRankInfo rebuilds a PageRankVO from that row. Each call opens its own
 * Table on the shared connection and closes it before returning.
 */
package com.jk39.bdc.db;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseDAO {

    private static final Log   LOG       = LogFactory.getLog(HBaseDAO.class);
    public static final String TBN_BAIDU = "T_PAGE_RANK_BAIDU";
    private static final byte[] FAMILY = Bytes.toBytes("DATA");
    /**
     * Format for column qualifiers: rank 7 gives RANK_7. Qualifiers compare as bytes, so within a
     * row RANK_10 sorts before RANK_2; reads ask for each name, so this order does not matter to
     * them.
     */
    private static final String QUAL_RANK = "RANK_%s";
    /**
     * Created eagerly when the class is initialised, so the connection opens on first use of
     * HBaseDAO.
     */
    private static HBaseDAO    instance  = new HBaseDAO();
    private Configuration      configuration;
    private ExecutorService    service;
    private Connection         connection;
    /**
     * Picks the configuration source in the constructor; it is false, so hbase-site2.xml on the
     * classpath supplies the settings.
     */
    private boolean debug = false;

    private HBaseDAO() {
        // Eight threads per available processor, e.g. 32 on a four-processor machine; the
        // connection uses this pool for its batch work.
        service = new ForkJoinPool(Runtime.getRuntime().availableProcessors() * 4 * 2);
        configuration = HBaseConfiguration.create();
        if (debug) {
            configuration.set("hbase.zookeeper.property.clientPort", "2181");
            configuration.set("hbase.zookeeper.quorum", "hbase-zk");
        } else {
            configuration.addResource("hbase-site2.xml");
        }
        // The connection is assigned before the warm-up, so a failed warm-up still leaves it
        // usable; if createConnection itself fails, the error is only logged and connection stays
        // null.
        try {
            connection = ConnectionFactory.createConnection(configuration, service);
            warmUpConnectionCache(connection, TableName.valueOf(TBN_BAIDU));
        } catch (IOException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
    }

    public static HBaseDAO INSTANCE() {
        return instance;
    }

    /**
     * Writes one Put per VO in a single call. The row key is the UTF-8 bytes of the keyword id,
     * and each rank becomes the column DATA:RANK_<n>, e.g. rank 7 becomes RANK_7. A VO with no
     * details adds no Put, as a Put without cells is refused.
     */
    public void logRankBatch(final String tableName, final List<PageRankVO> rankVOs) throws IOException {
        try (Table t = connection.getTable(TableName.valueOf(tableName))) {
            ArrayList<Put> puts = new ArrayList<>(rankVOs.size());
            for (PageRankVO vo: rankVOs) {
                byte[] rk = Bytes.toBytes(vo.getKeywordId());
                Put p = new Put(rk);
                Map<Integer, byte[]> tmp = vo.getRankDetailSet();
                // Iteration follows HashMap order; entries whose bytes are null are skipped, so
                // they neither write nor delete a cell.
                for (int rankNo: tmp.keySet()) {
                    if (tmp.get(rankNo) != null) {
                        p.addImmutable(FAMILY, Bytes.toBytes(String.format(QUAL_RANK, rankNo)), tmp.get(rankNo));
                    }
                }
                if (!p.isEmpty()) {
                    puts.add(p);
                }
            }
            t.put(puts);
        }
    }

    /**
     * Same row and column layout as logRankBatch, for one VO. A VO with no details writes nothing,
     * as a Put without cells is refused.
     */
    public void logRankSingle(final String tableName, final PageRankVO rankVO) throws IOException {
        try (Table t = connection.getTable(TableName.valueOf(tableName))) {
            byte[] rk = Bytes.toBytes(rankVO.getKeywordId());
            Put p = new Put(rk);
            Map<Integer, byte[]> tmp = rankVO.getRankDetailSet();
            for (int rankNo: tmp.keySet()) {
                if (tmp.get(rankNo) != null) {
                    p.addImmutable(FAMILY, Bytes.toBytes(String.format(QUAL_RANK, rankNo)), tmp.get(rankNo));
                }
            }
            if (!p.isEmpty()) {
                t.put(p);
            }
        }
    }

    /**
     * Reads the row for keywordId and fills ranks 1 to 50 from columns RANK_1 to RANK_50. The
     * result is never null: a missing column sets that rank to null, and a missing row gives 50
     * null entries. Ranks above 50 are not read back.
     */
    public PageRankVO queryRankInfo(final String tableName, String keywordId) throws IOException {
        PageRankVO rankVO = null;
        try (Table t = connection.getTable(TableName.valueOf(tableName))) {
            byte[] rk = Bytes.toBytes(keywordId);
            Get g = new Get(rk);
            // Keeps this single-row read from filling the region server's block cache.
            g.setCacheBlocks(false);
            Result r = t.get(g);
            rankVO = new PageRankVO();
            rankVO.setKeywordId(keywordId);
            for (int i=1; i<=50; i++) {
                rankVO.setRankDetail(i, r.getValue(FAMILY, Bytes.toBytes(String.format(QUAL_RANK, i))));
            }
        }
        return rankVO;
    }

    /**
     * getAllRegionLocations looks up every region of the table, which fills the connection's
     * location cache so the first gets and puts skip that lookup; the log line reports the region
     * count.
     */
    private void warmUpConnectionCache(Connection connection, TableName tableName) throws IOException {
        try (RegionLocator locator = connection.getRegionLocator(tableName)) {
            LOG.info("Warmed up region location cache for "
                + tableName
                + " got "
                + locator.getAllRegionLocations().size());
        }
    }

    /**
     * Writes two sample keywords with 50 identical ranks each to TBN_BAIDU, reads the second back
     * and prints three fields per rank; vo2 never sets aladdin, so its int default 0 is printed.
     */
    public static void main(String[] args) throws Exception {
        HBaseDAO hbase = INSTANCE();

        List<PageRankVO> rankVOs = new ArrayList<>();

        PageRankVO vo1 = new PageRankVO();
        vo1.setKeywordId("ac012562-f42c-4a4c-a002-a027a621e9b4");
        for (int i=1; i<=50; i++) {
            RankDetailVO baiduVO = new RankDetailVO();
            baiduVO.setServer("news.site-a.example");
            baiduVO.setDomain("site-a.example");
            baiduVO.setUrl("http://news.site-a.example/a/141222/4540082.html");
            baiduVO.setAladdin(1);

            vo1.setRankDetail(i, baiduVO.toByteArray());
        }
        rankVOs.add(vo1);

        PageRankVO vo2 = new PageRankVO();
        vo2.setKeywordId("967159e4-8a23-486b-b65e-52aef25f2237");
        for (int i=1; i<=50; i++) {
            RankDetailVO baiduVO = new RankDetailVO();
            baiduVO.setServer("ask.site-b.example");
            baiduVO.setDomain("site-b.example");
            baiduVO.setUrl("http://ask.site-b.example/question/21698732.html");

            vo2.setRankDetail(i, baiduVO.toByteArray());
        }
        rankVOs.add(vo2);

        hbase.logRankBatch(TBN_BAIDU, rankVOs);

        PageRankVO vo3 = hbase.queryRankInfo(TBN_BAIDU, "967159e4-8a23-486b-b65e-52aef25f2237");
        for (int i=1; i<=50; i++) {
            RankDetailVO baiduVO = RankDetailVO.parseFromBytes(vo3.getRankDetail(i));
            System.out.println(baiduVO.getServer());
            System.out.println(baiduVO.getDomain());
            System.out.println(baiduVO.getAladdin());
        }

        System.out.println("ok.");
    }
}
