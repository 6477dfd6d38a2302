/*
 * Serves an HTTP request that names a counter category and replies with one JSON-style record per
 * counter snapshot in that category. handle reads the category from the exchange's "parameters"
 * attribute, passes it to getCategory, and writes the UTF-8 result as the whole response body.
 * getCategory looks the category up through PerformanceCounterFactory and walks each instance's
 * observer snapshots. It maps the four snapshot kinds onto one shared field set, filling fields a
 * kind lacks with zero or an empty string.
 */
package com.galroren.diagnostic.perfmon.monitor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.galroren.diagnostic.observation.ObserverReportSnapshot;
import com.galroren.diagnostic.perfmon.CounterCategory;
import com.galroren.diagnostic.perfmon.CounterCategoryInstance;
import com.galroren.diagnostic.perfmon.PerformanceCounterFactory;
import com.galroren.diagnostic.perfmon.spi.NumberCounterSnapshot;
import com.galroren.diagnostic.perfmon.spi.RatioCounterSnapshot;
import com.galroren.diagnostic.perfmon.spi.ThroughputCounterSnapshot;
import com.galroren.diagnostic.perfmon.spi.TransactionCounterSnapshot;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public class ShowCategoryHandler implements HttpHandler {

	/**
	 * Requires a Map in the "parameters" attribute, placed there before this handler runs; without
	 * it the cast map is null and the lookup throws before any response headers are sent.
	 */
	@Override
	public void handle(HttpExchange ep) throws IOException {
		Map<String, Object> params = (Map<String, Object>)ep.getAttribute("parameters");
		String category = (String)params.get("category");

		// The length is taken from the encoded bytes, not the string, so the Content-Length stays
		// right when instance names hold multi-byte characters.
		byte b[] = getCategory(category).getBytes(Charset.forName("UTF-8"));

        ep.sendResponseHeaders(200,b.length);
        ep.getResponseBody().write(b);
        ep.getResponseBody().close();
        ep.close();
	}

	/**
	 * Builds text that starts with a CRLF and holds one record per line, not wrapped in an array,
	 * so readers must split on line breaks. Each snapshot kind is tested with its own if, and a
	 * snapshot matching none of them adds nothing.
	 */
	public String getCategory(String category) {

		CounterCategory counterCategory = PerformanceCounterFactory.getCategory(category);
		List<CounterCategoryInstance> instances = counterCategory.getAllInstances();

		StringBuilder builder = new StringBuilder("\r\n");
		for (CounterCategoryInstance instance : instances) {
			for (ObserverReportSnapshot observerReportSnapshot : instance.getObserverSnapshots()) {
				// --- 计数器的情况
				if (observerReportSnapshot instanceof NumberCounterSnapshot) {
					NumberCounterSnapshot countterSnapshot = (NumberCounterSnapshot) observerReportSnapshot;
					builder.append("{");
					builder.append("\"name\":\"").append(instance.getInstanceName()).append("\"");
					// Zero placeholders keep the same key set in every record, whatever the
					// snapshot kind.
					builder.append(",\"concurrent\":").append(0);
					builder.append(",\"invocations\":").append(countterSnapshot.getCount());
					builder.append(",\"minElapsed\":").append(0);
					builder.append(",\"maxElapsed\":").append(0);
					builder.append(",\"lastElapsed\":").append(0);
					builder.append(",\"processed\":").append(0);
					builder.append(",\"execptions\":").append(0);
					builder.append(",\"lastErrMsg\":").append("\"\"");
					builder.append("}");
					builder.append("\r\n");
				}
				// 各种计数器的情况
				if (observerReportSnapshot instanceof TransactionCounterSnapshot) {
					TransactionCounterSnapshot transactionCounterSnapshot = (TransactionCounterSnapshot) observerReportSnapshot;
					double val = 0d;
					builder.append("{");
					builder.append("\"name\":\"").append(instance.getInstanceName()).append("\"");
					// Fired minus total; for example fired 10 and total 7 writes 3.
					builder.append(",\"concurrent\":").append(transactionCounterSnapshot.getFired()-transactionCounterSnapshot.getTotal());
					builder.append(",\"invocations\":").append(transactionCounterSnapshot.getFired());
					builder.append(",\"minElapsed\":");
					try {
						// average cost per completed transaction, nanoseconds to milliseconds
						val = (double)transactionCounterSnapshot.getTotalCost()/transactionCounterSnapshot.getTotal()/1000000;
					}catch(Exception e){
						val = 0d;
					}
					// The cast makes the division floating-point, so the division itself never
					// throws; 0 cost over 0 total gives NaN, which this check writes as 0.0. For
					// example, a cost of 5,000,000 over a total of 2 gives 2.5.
					builder.append("NaN".equals(String.valueOf(val)) ? 0d : val);
					// The single average is reused for min, max and last, so all three hold the
					// same value.
					builder.append(",\"maxElapsed\":").append("NaN".equals(String.valueOf(val)) ? 0d : val);
					builder.append(",\"lastElapsed\":").append("NaN".equals(String.valueOf(val)) ? 0d : val);
					builder.append(",\"processed\":").append(transactionCounterSnapshot.getTotal());
					builder.append(",\"execptions\":").append(transactionCounterSnapshot.getFailed());
					builder.append(",\"lastErrMsg\":").append("\"\"");
					builder.append("}");
					builder.append("\r\n");
				}
				if (observerReportSnapshot instanceof RatioCounterSnapshot) {
					RatioCounterSnapshot ratioCounterSnapshot = (RatioCounterSnapshot) observerReportSnapshot;
					builder.append("{");
					builder.append("\"name\":\"").append(instance.getInstanceName()).append("\"");
					builder.append(",\"concurrent\":").append(0);
					// Hits plus misses give invocations and hits alone give processed; for example
					// 8 hits and 2 misses write 10 and 8.
					builder.append(",\"invocations\":").append(ratioCounterSnapshot.getHitted()+ratioCounterSnapshot.getMissed());
					builder.append(",\"minElapsed\":").append(0);
					builder.append(",\"maxElapsed\":").append(0);
					builder.append(",\"lastElapsed\":").append(0);
					builder.append(",\"processed\":").append(ratioCounterSnapshot.getHitted());
					builder.append(",\"execptions\":").append(0);
					builder.append(",\"lastErrMsg\":").append("\"\"");
					builder.append("}");
					builder.append("\r\n");
				}
				// 各种计数器的情况
				if (observerReportSnapshot instanceof ThroughputCounterSnapshot) {
					ThroughputCounterSnapshot throughputCounterSnapshot = (ThroughputCounterSnapshot) observerReportSnapshot;
					builder.append("{");
					builder.append("\"name\":\"").append(instance.getInstanceName()).append("\"");
					builder.append(",\"concurrent\":").append(0);
					// Times goes into invocations and throughput into processed; the other numeric
					// fields stay zero.
					builder.append(",\"invocations\":").append(throughputCounterSnapshot.getTimes());
					builder.append(",\"minElapsed\":").append(0);
					builder.append(",\"maxElapsed\":").append(0);
					builder.append(",\"lastElapsed\":").append(0);
					builder.append(",\"processed\":").append(throughputCounterSnapshot.getThroughput());
					builder.append(",\"execptions\":").append(0);
					builder.append(",\"lastErrMsg\":").append("\"\"");
					builder.append("}");
					builder.append("\r\n");
				}
			}
		}
		return builder.toString();
	}
}
