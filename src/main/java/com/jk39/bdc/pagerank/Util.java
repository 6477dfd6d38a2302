/*
 * Normalizes text from result pages and reduces URLs to hosts and registrable domains: getDomain
 * strips scheme and path by plain string search, and getTopDomain passes that host to Guava's
 * InternetDomainName.
 */
package com.jk39.bdc.pagerank;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import com.google.common.net.InternetDomainName;

/**
 * Text and host helpers for parsed result pages.
 */
public class Util {

    /**
     * Full-width characters (U+FF01 to U+FF5E) become their half-width forms and the ideographic
     * space becomes a plain space; everything else is kept.
     */
    public static String ToDBC(String input) {
        // A null input throws NullPointerException.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == '\u3000') {
                c[i] = ' ';
            } else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
                // The offset 0xFEE0 moves the block onto ASCII: U+FF21 'Ａ' becomes U+0041 'A'.
                c[i] = (char) (c[i] - 0xFEE0);
            }
        }
        return new String(c);
    }

    /**
     * The host of a URL as a result page shows it, with or without a scheme:
     * "news.site-a.example/a/1.html" gives "news.site-a.example".
     */
    public static String getDomain(String url) {
        String host = StringUtils.trimToEmpty(url);
        int i = host.indexOf("://");
        if (i > -1) {
            host = host.substring(i + 3);
        }
        // Everything from the first '/' goes, while a port stays: "a.example:8080/x" gives
        // "a.example:8080", which getTopDomain then returns unchanged as no valid name.
        return StringUtils.substringBefore(host, "/");
    }

    /**
     * The registrable domain of the URL's host, by the public suffix list: "site-a.example" for
     * news.site-a.example, "example.com.cn" for www.example.com.cn. A host under no listed suffix
     * keeps its last two labels; one that is no domain name (an address, empty) is returned as it is.
     */
    public static String getTopDomain(String url) {
        String host = getDomain(url);
        if (!InternetDomainName.isValid(host)) {
            return host;
        }
        InternetDomainName name = InternetDomainName.from(host);
        if (name.isUnderPublicSuffix()) {
            return name.topPrivateDomain().name();
        }
        List<String> parts = name.parts();
        // Also reached by a host that is itself a public suffix; three or more labels keep the
        // last two, fewer come back whole.
        return parts.size() > 2 ? StringUtils.join(parts.subList(parts.size() - 2, parts.size()), '.') : host;
    }
}
