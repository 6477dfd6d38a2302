/*
 * Turns the bytes of an HTML page into a jsoup document, then collects its visible text and its
 * absolute web links into HtmlParseData stored on the page. Non-HTML pages are left without parse
 * data. A document that cannot be decoded raises ParseException after a warning.
 */
package com.jk39.crawlingengine.spider.parser;

import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.exceptions.ParseException;
import com.jk39.crawlingengine.spider.url.WebURL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives HTML pages their HtmlParseData; other pages keep none.
 */
public class Parser {

    private static final Logger logger = LoggerFactory.getLogger(Parser.class);

    public void parse(Page page) throws ParseException {
        String contentType = page.getContentType();
        // A substring test, so types such as "text/html" and "application/xhtml+xml" both qualify,
        // while a missing type skips parsing.
        if (contentType == null || !contentType.toLowerCase().contains("html")) {
            return;
        }

        Document doc;
        try {
            // Without a charset in the response header, jsoup takes it from the page's meta tag
            // or falls back to UTF-8. Relative links resolve against the page URL or <base>.
            doc = Jsoup.parse(new ByteArrayInputStream(page.getContentData()), page.getContentCharset(),
                    page.getWebURL().getUrl());
        } catch (IOException | IllegalArgumentException e) {
            // An unknown charset name ends up here.
            logger.warn("Could not parse {}: {}", page.getWebURL().getUrl(), e.getMessage());
            throw new ParseException();
        }

        Set<WebURL> outgoingUrls = new LinkedHashSet<>();
        for (Element link : doc.select("a[href]")) {
            // absUrl gives an empty string when the href cannot be resolved, and that fails the
            // scheme test below.
            String href = link.absUrl("href");
            // Drops mailto:, javascript:, ftp: and similar links. Only http and https get through.
            if (!href.startsWith("http://") && !href.startsWith("https://")) {
                continue;
            }
            int hash = href.indexOf('#');
            WebURL webUrl = new WebURL();
            webUrl.setUrl(hash < 0 ? href : href.substring(0, hash));
            outgoingUrls.add(webUrl);
        }
        // doc.text() joins the text of all elements without their markup.
        page.setParseData(new HtmlParseData(doc.text(), outgoingUrls));
    }
}
