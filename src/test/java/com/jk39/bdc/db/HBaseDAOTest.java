/*
 * Runs HBaseDAO against an HBase reachable from the test. It checks that main writes rows that
 * queryRankInfo can read back, and that logRankBatch stores the non-null rank details of each VO.
 */
package com.jk39.bdc.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class HBaseDAOTest {

    @Test(timeout = 30000)
    public void mainWritesTwoRows() throws Exception {
        HBaseDAO.main(new String[0]);
        RankDetailVO vo = RankDetailVO.parseFromBytes(
                HBaseDAO.INSTANCE().queryRankInfo(HBaseDAO.TBN_BAIDU, "ac012562-f42c-4a4c-a002-a027a621e9b4").getRankDetail(50));
        assertEquals("news.site-a.example", vo.getServer());
        assertEquals(1, vo.getAladdin());
    }

    @Test(timeout = 30000)
    public void batchSkipsNullRanks() throws Exception {
        // An id built from nanoTime keeps each run's row apart from the rows of earlier runs.
        String id = "bdc-test-" + System.nanoTime();
        RankDetailVO d = new RankDetailVO();
        d.setUrl("http://a.example/");
        PageRankVO vo = new PageRankVO();
        vo.setKeywordId(id);
        vo.setRankDetail(1, d.toBytes());
        vo.setRankDetail(2, null);
        // A VO with only null details writes nothing and doesn't fail the batch.
        PageRankVO none = new PageRankVO();
        none.setKeywordId(id + "-none");
        none.setRankDetail(1, null);
        HBaseDAO.INSTANCE().logRankBatch(HBaseDAO.TBN_BAIDU, Arrays.asList(vo, none));
        PageRankVO back = HBaseDAO.INSTANCE().queryRankInfo(HBaseDAO.TBN_BAIDU, id);
        assertEquals("http://a.example/", RankDetailVO.parseFromBytes(back.getRankDetail(1)).getUrl());
        assertNull(back.getRankDetail(2));
        // getRankDetailSet has 50 entries, though only rank 1 was stored.
        assertEquals(50, back.getRankDetailSet().size());
    }
}
