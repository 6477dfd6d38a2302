/*
 * Turns one result div into a RankDetailVO. The stored link comes from the div's mu attribute. The
 * domain and server come from the visible URL text. An Aladdin flag is set from the shape of that
 * text, and a baike flag from the derived server.
 */
package com.jk39.bdc.pagerank;

import com.jk39.bdc.db.RankDetailVO;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DocumentParser {

    public static RankDetailVO getBaiduRankDetailVO(Element element) {
        RankDetailVO vo = new RankDetailVO();
        int isMu = 0;

        // jsoup's attr returns an empty string when mu is absent, so trim cannot fail here.
        String decryptUrl = element.attr("mu").trim();
        if (StringUtils.isNotEmpty(decryptUrl) && decryptUrl.indexOf("baidu.com") == -1) {// 存在mu字段，且是非百度聚合页
            // 显示网址不含路径时记为阿拉丁结果
            String showUrl = element.select("span.c-showurl").text();
            if (showUrl.indexOf("/") == -1)
                isMu = 1;
        }

        // 获取网址信息
        String url = "";
        // Runs after the Aladdin test, which already excludes values containing baidu.com, so this
        // replacement never changes isMu.
        if (StringUtils.isNotBlank(decryptUrl) && decryptUrl.endsWith("vs-static.baidu.com"))
            decryptUrl = "http://jiankang.baidu.com";

        Elements f13 = element.select("div.f13 > .c-showurl");
        if (f13.size() > 0 && !f13.isEmpty()) {
            Element f13span = f13.first();
            if (f13span != null) {
                String f13spantext = f13span.text();

                // Char 160 is the non-breaking space. StringUtils.split keeps the text before the
                // first one, so "a.com/x" + NBSP + "more" gives "a.com/x". An empty text yields an
                // empty array, and url falls back to that text.
                char c = 160;
                String[] f13spantexts = StringUtils.split(f13spantext, c);
                if (f13spantexts.length >= 1) {
                    url = f13spantexts[0];
                } else {
                    url = f13spantext;
                }
            }
        }

        vo.setDomain(Util.getTopDomain(url));
        vo.setServer(Util.getDomain(url));

        vo.setUrl(decryptUrl);
        vo.setAladdin(isMu);

        // Baike is flagged from the server derived from the shown URL, not from the mu link.
        if (StringUtils.equalsIgnoreCase(
                "baike.baidu.com",
                vo.getServer()))
            vo.setBaike(1);


        return vo;
    }
}
