#!/usr/bin/env python3
"""Stand-in for the search site BaiduCrawler reads (http://www.baidu.com/s?wd=...), which can't be
reached here.

An HTTP proxy on 127.0.0.1 (port: first argument, 18080 by default). Whatever URL it is asked for,
it answers with a results page for that URL's `wd` parameter: the documents of
search_site_docs.tsv (beside this file) whose title or text holds every space-separated word of
the query, in file order, as div id=1..n blocks in the markup BaiduCrawler and DocumentParser read.
No match gives a div.content_none page without content_left. The kw input echoes wd as sent.
"""
import html
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DOCS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "search_site_docs.tsv")


def load_docs():
    # Columns: url, shown url, title, text, kind ("result" or "result-op"); '#' starts a comment.
    with open(DOCS, encoding="utf-8") as f:
        return [line.rstrip("\n").split("\t") for line in f if line.strip() and not line.startswith("#")]


def results_page(query):
    words = query.lower().split()
    hits = [d for d in load_docs() if words and all(w in (d[2] + " " + d[3]).lower() for w in words)]
    e = html.escape
    out = ['<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body>' % e(query),
           '<div id="head"><form action="/s"><input id="kw" name="wd" value="%s"></form></div>' % e(query)]
    if not hits:
        out.append('<div class="content_none"><p>No results for %s.</p></div>' % e(query))
    else:
        out.append('<div id="content_left">')
        for n, (url, shown, title, text, kind) in enumerate(hits, 1):
            out.append('<div class="%s c-container" id="%d" mu="%s"><h3 class="t"><a href="%s">%s</a></h3>'
                       '<div class="c-abstract">%s</div><div class="f13"><span class="c-showurl">%s'
                       '&nbsp;2017-03-08&nbsp;</span></div></div>' % (kind, n, e(url), e(url), e(title), e(text), e(shown)))
        out.append('</div>')
    out.append('</body></html>')
    return "\n".join(out).encode("utf-8")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlsplit(self.path).query).get("wd", [""])[0]
        body = results_page(query)
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler).serve_forever()
