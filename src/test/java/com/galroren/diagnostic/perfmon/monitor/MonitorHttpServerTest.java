/*
 * Starts a monitor HTTP server once for the class on a free local port, then moves counters made
 * through PerformanceCounterFactory and checks the JSON lines the server returns for their
 * category. Counters are kept per class and instance name, so one class under two names gives two
 * separate sets, and each set shows up in the category's text. The get helper asserts the status
 * code before it reads the body, so a wrong status fails the test before any text is compared.
 */
package com.galroren.diagnostic.perfmon.monitor;

import static org.junit.Assert.*;

import com.galroren.diagnostic.perfmon.PerformanceCounter;
import com.galroren.diagnostic.perfmon.PerformanceCounterCategory;
import com.galroren.diagnostic.perfmon.PerformanceCounterFactory;
import com.galroren.diagnostic.perfmon.PerformanceCounterType;
import com.galroren.diagnostic.perfmon.SmartCounter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorHttpServerTest {

	/**
	 * The category name given here is what the showCategory query must carry, URL-encoded because
	 * it holds a space.
	 */
	@PerformanceCounterCategory("perfmon test")
	public static class TestCounters {
		@PerformanceCounter(name = "n", type = PerformanceCounterType.NUMBER)
		private SmartCounter n;
		@PerformanceCounter(name = "tx", type = PerformanceCounterType.TRANSACTION)
		private SmartCounter tx;
	}

	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding to port 0 lets the system pick a free port, and closing the socket frees that
		// port for the server started next.
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		new MonitorHttpServer(port).startup();
	}

	private static String get(String pathAndQuery, int expectedStatus) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + pathAndQuery).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		assertEquals(expectedStatus, c.getResponseCode());
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Copies chunks until read stops returning bytes, so the whole body is collected before it
		// is decoded as UTF-8.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Test(timeout = 20000)
	public void countersAreServedPerInstance() throws Exception {
		TestCounters c = PerformanceCounterFactory.getCounters(TestCounters.class, "inst1");
		assertSame(c, PerformanceCounterFactory.getCounters(TestCounters.class, "inst1"));
		// For inst1, n goes up by 1 and then by 4, giving 5 invocations. tx sees three begins, one
		// end and one fail: 3 invocations, 2 processed and 1 exception, with the last begin still
		// open, which gives concurrent 1.
		c.n.increase();
		c.n.increaseBy(4);
		c.tx.begin().end();
		c.tx.begin().fail(new RuntimeException("x"));
		c.tx.begin();
		PerformanceCounterFactory.getCounters(TestCounters.class, "inst2").n.increase();

		// the category name arrives URL-encoded
		String text = get("/showCategory?category=perfmon%20test", 200);
		assertTrue(text, text.contains("{\"name\":\"inst1\",\"concurrent\":0,\"invocations\":5,"));
		assertTrue(text, text.contains("{\"name\":\"inst1\",\"concurrent\":1,\"invocations\":3,"));
		assertTrue(text, text.contains(",\"processed\":2,\"execptions\":1,"));
		assertTrue(text, text.contains("{\"name\":\"inst2\",\"concurrent\":0,\"invocations\":1,"));
		assertEquals(text, 4, text.split("\r\n").length - 1);
	}

	@Test(timeout = 20000)
	public void unknownCategoryAndUnsubscribe() throws Exception {
		// An unknown category still answers 200, with a body of a single CRLF. Unsubscribing
		// answers with an empty body, and the "+" in its query stands for the space just as %20
		// does.
		assertEquals("\r\n", get("/showCategory?category=no-such-category", 200));
		assertEquals("", get("/unsubscribeCounter?category=perfmon+test&cookie=c1", 200));
	}
}
