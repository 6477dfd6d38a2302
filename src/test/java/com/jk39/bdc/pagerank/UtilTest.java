/*
 * Checks that ToDBC maps full-width letters, digits, punctuation and the ideographic space to
 * half-width, and that getDomain and getTopDomain strip the scheme and path from a URL.
 */
package com.jk39.bdc.pagerank;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

    @Test
    public void halfWidthAndDomains() {
        assertEquals("ABc12! 感冒,", Util.ToDBC("ＡＢｃ１２！\u3000感冒，"));
        assertEquals("news.site-a.example", Util.getDomain("news.site-a.example/a/1.html"));
        assertEquals("www.example.com.cn", Util.getDomain("http://www.example.com.cn"));
        assertEquals("site-a.example", Util.getTopDomain("news.site-a.example/a/1.html"));
        // With the two-part suffix com.cn the top domain keeps three labels; an IP address is
        // returned whole, and an empty string gives an empty string.
        assertEquals("example.com.cn", Util.getTopDomain("https://www.example.com.cn/a"));
        assertEquals("192.168.0.1", Util.getTopDomain("192.168.0.1/a"));
        assertEquals("", Util.getTopDomain(""));
    }
}
