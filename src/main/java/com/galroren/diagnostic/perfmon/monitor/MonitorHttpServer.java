/*
 * Serves the performance counters over the JDK's com.sun.net.httpserver. startup wires two
 * contexts to their handlers, each behind the same ParametersFilter. The handlers therefore find
 * the parsed query in the exchange attribute "parameters" before they run.
 */
package com.galroren.diagnostic.perfmon.monitor;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * HTTP server for the counters: /showCategory and /unsubscribeCounter, both taking their
 * arguments from the query string.
 */
public class MonitorHttpServer {

	private final int port;

	public MonitorHttpServer(int port) {
		this.port = port;
	}

	/**
	 * Binds the port on all interfaces and starts serving; throws if the port is taken.
	 */
	public void startup() throws IOException {
		// A backlog of 0 leaves the queue length to the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		Filter filter = new ParametersFilter();
		// One filter instance serves both contexts. It keeps no state between requests.
		server.createContext("/showCategory", new ShowCategoryHandler()).getFilters().add(filter);
		server.createContext("/unsubscribeCounter", new UnsubscribeCounter()).getFilters().add(filter);
		// A few worker threads, so one slow request does not hold up the rest.
		server.setExecutor(Executors.newFixedThreadPool(2));
		server.start();
	}

	/**
	 * Puts the URL-decoded query parameters into the "parameters" attribute the handlers read.
	 * A name without '=' maps to "", and a repeated name keeps its last value.
	 */
	static class ParametersFilter extends Filter {

		@Override
		public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
			Map<String, Object> parameters = new HashMap<String, Object>();
			// getRawQuery keeps the percent-escapes, so an encoded '&' or '=' inside a value does
			// not split it. Decoding happens only after splitting.
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					int eq = pair.indexOf('=');
					// An empty pair, as in "a=1&&b=2", stores "" under "".
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					// URLDecoder also turns '+' into a space, so "a+b%20c" becomes "a b c". A
					// malformed escape throws IllegalArgumentException.
					parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				}
			}
			exchange.setAttribute("parameters", parameters);
			// The attribute must be set before chain.doFilter, because the handler runs inside
			// that call.
			chain.doFilter(exchange);
		}

		@Override
		public String description() {
			return "parses query parameters";
		}
	}
}
