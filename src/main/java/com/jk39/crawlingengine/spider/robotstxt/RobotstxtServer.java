/*
 * Decides whether a URL may be crawled according to the robots.txt of its scheme, host and port.
 * The first allows call for a host fetches that file through the shared PageFetcher, parses the
 * lines for the "*" agent into Rules, and caches the list. Later calls only match the URL's path
 * and query against the cached rules. Each Rule compiles its robots path into an anchored-at-start
 * regex and records the raw path length, which picks the winner among matching rules. Fetch
 * failures and non-200 answers leave an empty rule list, which allows everything.
 */
package com.jk39.crawlingengine.spider.robotstxt;

import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.fetcher.PageFetcher;
import com.jk39.crawlingengine.spider.url.WebURL;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether a host's robots.txt allows a URL. Each host's file is fetched once and kept for
 * the life of the server.
 */
public class RobotstxtServer {

    private static final Logger logger = LoggerFactory.getLogger(RobotstxtServer.class);

    private final RobotstxtConfig config;

    private final PageFetcher pageFetcher;

    /**
     * Rules per "scheme://host:port". A host whose robots.txt could not be read has no rules.
     */
    private final Map<String, List<Rule>> hostRules = new ConcurrentHashMap<>();

    public RobotstxtServer(RobotstxtConfig config, PageFetcher pageFetcher) {
        this.config = config;
        this.pageFetcher = pageFetcher;
    }

    /**
     * Of the rules matching the URL's path and query the longest decides, Allow winning a tie;
     * no matching rule allows.
     */
    public boolean allows(WebURL webUrl) {
        URL url;
        try {
            url = new URL(webUrl.getUrl());
        } catch (MalformedURLException e) {
            // The fetch of such a URL fails anyway.
            return true;
        }
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        String host = url.getProtocol() + "://" + url.getHost() + ":" + port;
        // Two threads may fetch the same robots.txt at once; both get the same rules.
        List<Rule> rules = hostRules.get(host);
        if (rules == null) {
            rules = fetchRules(host);
            hostRules.put(host, rules);
        }

        // getFile includes the query, so rules can match query strings. A URL with no path is
        // checked as "/".
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        Rule decisive = null;
        for (Rule rule : rules) {
            // Example: Disallow "/a" (length 2) and Allow "/a/b" (length 4) both match "/a/bc".
            // The Allow wins on length, and on equal length Allow replaces Disallow.
            if (rule.pattern.matcher(path).lookingAt() && (decisive == null
                    || rule.length > decisive.length || (rule.length == decisive.length && rule.allow))) {
                decisive = rule;
            }
        }
        return decisive == null || decisive.allow;
    }

    private List<Rule> fetchRules(String host) {
        WebURL robotsUrl = new WebURL();
        robotsUrl.setUrl(host + "/robots.txt");
        try {
            Page page = pageFetcher.fetchPage(robotsUrl);
            // Any status other than 200, redirects included since the fetcher follows them, leaves
            // the host with no rules.
            if (page.getStatusCode() == HttpStatus.SC_OK) {
                // The body is always decoded as UTF-8, whatever charset the response declared.
                return parse(new String(page.getContentData(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.warn("Could not get {}, allowing all of that host.", robotsUrl.getUrl());
        }
        // A missing or unreadable robots.txt allows everything.
        return new ArrayList<>();
    }

    /**
     * Keeps the Allow and Disallow lines of the groups whose User-agent lines include "*".
     */
    private static List<Rule> parse(String content) {
        List<Rule> rules = new ArrayList<>();
        boolean inGroup = false;
        boolean lastWasAgent = false;
        // Accepts CRLF, CR and LF line endings, in any mix.
        for (String line : content.split("\r\n|\r|\n")) {
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // Field names are matched without regard to case, while values keep their case for the
            // path patterns.
            String field = line.substring(0, colon).trim().toLowerCase();
            String value = line.substring(colon + 1).trim();
            if (field.equals("user-agent")) {
                // Consecutive User-agent lines open one group together.
                if (!lastWasAgent) {
                    inGroup = false;
                }
                // Example: "User-agent: bot" then "User-agent: *" opens a group that counts as the
                // "*" group. A User-agent line after rules starts a new group.
                inGroup |= value.equals("*");
                lastWasAgent = true;
                continue;
            }
            // Any non-agent line, even an unknown field, ends the run of User-agent lines.
            lastWasAgent = false;
            // An empty Disallow allows everything, which is what no rule does.
            if (inGroup && !value.isEmpty() && (field.equals("allow") || field.equals("disallow"))) {
                rules.add(new Rule(value, field.equals("allow")));
            }
        }
        return rules;
    }

    /**
     * One Allow or Disallow line, ready to match against a URL's path and query.
     */
    private static class Rule {

        /**
         * Matched from the start of the path; '*' matches any run of characters and a final '$'
         * the end of the path.
         */
        final Pattern pattern;

        /**
         * Length of the raw path, including any '*' and '$', used to pick the most specific rule.
         */
        final int length;

        final boolean allow;

        Rule(String path, boolean allow) {
            boolean anchored = path.endsWith("$");
            String body = anchored ? path.substring(0, path.length() - 1) : path;
            StringBuilder regex = new StringBuilder();
            // The -1 limit keeps trailing empty parts. Example: "/p*.php$" gives "/p" and ".php",
            // quoted and joined as "/p", any run, ".php", then end of input.
            String[] parts = body.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(parts[i]));
            }
            if (anchored) {
                regex.append('$');
            }
            this.pattern = Pattern.compile(regex.toString());
            this.length = path.length();
            this.allow = allow;
        }
    }
}
