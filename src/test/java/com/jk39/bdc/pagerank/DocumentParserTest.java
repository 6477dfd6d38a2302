/*
 * Feeds DocumentParser.getBaiduRankDetailVO a single result block, built from a mu attribute and a
 * showurl span, and checks the server, domain, url, aladdin and baike values it derives.
 */
package com.jk39.bdc.pagerank;

import static org.junit.Assert.assertEquals;

import com.jk39.bdc.db.RankDetailVO;

import org.jsoup.Jsoup;
import org.junit.Test;

public class DocumentParserTest {

    /** server, domain, url, aladdin and baike of one result block. */
    private static String parse(String mu, String shown) {
        // mu is inserted as a raw attribute string, so passing an empty string gives a div with no
        // mu, the case in which url comes back empty.
        RankDetailVO vo = DocumentParser.getBaiduRankDetailVO(Jsoup.parse("<div " + mu
                + "><div class=f13><span class=c-showurl>" + shown + "</span></div></div>").body().child(0));
        return vo.getServer() + " " + vo.getDomain() + " " + vo.getUrl() + " " + vo.getAladdin() + vo.getBaike();
    }

    @Test
    public void flagsAndShownUrl() {
        // The shown URL ends at the no-break space; one without a path marks an aladdin result.
        assertEquals("m.site.example site.example http://m.site.example/ 10",
                parse("mu=http://m.site.example/", "m.site.example&nbsp;2017-03-08&nbsp;"));
        // When the shown URL has a path, aladdin is 0.
        assertEquals("www.site.example site.example http://www.site.example/a 00",
                parse("mu=http://www.site.example/a", "www.site.example/a&nbsp;2017-03-08"));
        // With no mu the url is empty, and server and domain come from the shown text alone.
        assertEquals("m.site.example site.example  00", parse("", "m.site.example"));
        // A mu on the search site's own pages is never aladdin; its encyclopedia host is baike.
        assertEquals("baike.baidu.com baidu.com http://baike.baidu.com/item/x 01",
                parse("mu=http://baike.baidu.com/item/x", "baike.baidu.com/item/x&nbsp;"));
        // No date: the trailing no-break space is still cut off.
        assertEquals("baike.baidu.com baidu.com  01", parse("", "baike.baidu.com&nbsp;"));
    }
}
