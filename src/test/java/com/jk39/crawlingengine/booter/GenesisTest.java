/*
 * Launches Genesis as a separate JVM on the test classpath, with a free port for its monitor, and
 * checks from outside that plugins deployed from a written config run and show on the monitor, and
 * that a missing config argument is logged. Each test runs in a fresh temporary folder with
 * log4j.properties copied in, and After kills the process if one was started.
 */
package com.jk39.crawlingengine.booter;

import static org.junit.Assert.assertTrue;

import com.jk39.crawlingengine.core.CrawlingContext;
import com.jk39.crawlingengine.core.CrawlingProviderBase;
import com.jk39.crawlingengine.core.ScheduleProviderBase;
import com.jk39.crawlingengine.resource.QueueHelper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenesisTest {

	/**
	 * QueuePlugin accepts every task and JobPlugin does nothing; each only has to register and
	 * move its counters.
	 */
	public static class QueuePlugin extends CrawlingProviderBase {
		public boolean crawl(CrawlingContext ctx) {
			return true;
		}
	}

	public static class JobPlugin extends ScheduleProviderBase {
		public void runJob() {
		}
	}

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private Process engine;
	private int port;

	@After
	public void kill() {
		if (engine != null) {
			engine.destroyForcibly();
		}
	}

	/** Starts Genesis in its own JVM, in a folder holding the shipped log4j.properties. */
	private void genesis(String... args) throws IOException {
		// The child's working directory is the temp folder, so its log file lands there, where the
		// second test looks for it.
		Files.copy(Paths.get("log4j.properties"), dir.getRoot().toPath().resolve("log4j.properties"));
		ServerSocket s = new ServerSocket(0);
		port = s.getLocalPort();
		s.close();
		// The child uses the same java and classpath as this test and gets its port through the
		// property named by HTTP_PORT_PROPERTY.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-D" + ServiceVar.HTTP_PORT_PROPERTY + "=" + port,
				Genesis.class.getName()));
		cmd.addAll(Arrays.asList(args));
		engine = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true)
				.redirectOutput(dir.newFile("out.txt")).start();
	}

	private String monitor(String path) throws IOException {
		Scanner s = new Scanner(new URL("http://127.0.0.1:" + port + path).openStream(), "UTF-8");
		// The \A delimiter makes next return the whole stream; an empty body gives "".
		return s.useDelimiter("\\A").hasNext() ? s.next() : "";
	}

	@Test(timeout = 30000)
	public void bootRunsPluginsAndAnswersOnMonitor() throws Exception {
		String queue = "ce_test_genesis_" + System.nanoTime();
		// This process also loads a config, so that its QueueHelper can push to Redis.
		EngineTestConf.load("");
		genesis(EngineTestConf.write("ce.main.deployPlugins=gq|gj\n"
				+ "ce.plugin.gq.className=" + QueuePlugin.class.getName() + "\nce.plugin.gq.queueName=" + queue
				+ "\nce.plugin.gj.className=" + JobPlugin.class.getName() + "\nce.plugin.gj.intervalInSeconds=60\n"));
		// One task on gq's queue should bring gq's processed count to 1.
		QueueHelper.pushBytes(queue, new byte[] {1});
		String shown = "";
		while (!shown.matches("(?s).*\"name\":\"gq\"[^}]*\"processed\":1.*\"name\":\"gj\",[^}]*\"invocations\":1.*")) {
			Thread.sleep(200);
			try {
				shown = monitor("/showCategory?category=crawling-req") + monitor("/showCategory?category=schedule-job");
			} catch (IOException e) {
				// not listening yet
			}
		}
		// Registered at boot, though no counter of it has moved.
		assertTrue(monitor("/showCategory?category=crawling-disp").contains("\"name\":\"\""));
	}

	@Test(timeout = 30000)
	public void noArgumentLogsErrorAndReturns() throws Exception {
		genesis();
		String log = "";
		// Polls the log file whose name matches ce.log-ce followed by digits until the error line
		// appears.
		while (!log.contains("missing <config path> argument.")) {
			Thread.sleep(200);
			for (File f : dir.getRoot().listFiles()) {
				if (f.getName().matches("ce\\.log-ce-\\d+")) {
					log = new String(Files.readAllBytes(f.toPath()), "UTF-8");
				}
			}
		}
	}
}
