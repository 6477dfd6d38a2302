/*
 * Answers an unsubscribe request with status 200 and no body content, after reading category and
 * cookie from the exchange's "parameters" attribute map.
 */
package com.galroren.diagnostic.perfmon.monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Map;

public class UnsubscribeCounter implements HttpHandler {

	@Override
	public void handle(HttpExchange ep) throws IOException {
		Map<String, Object> params = (Map<String, Object>)ep.getAttribute("parameters");
		String category = (String)params.get("category");
		String cookie = (String)params.get("cookie");

		ep.sendResponseHeaders(200,0);
		ep.close();
	}
}
