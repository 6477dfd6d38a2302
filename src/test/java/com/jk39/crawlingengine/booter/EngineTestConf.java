/*
 * Builds test configs by copying conf/engine.properties into a temp file and appending extra
 * lines. load then points the engine's Configuration at that file and runs the initializers of
 * DatabaseHelper and QueueHelper, so a test can use the same queues and database the engine
 * reaches.
 */
package com.jk39.crawlingengine.booter;

import com.galroren.initialization.InitialUtil;
import com.jk39.crawlingengine.resource.DatabaseHelper;
import com.jk39.crawlingengine.resource.QueueHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test configs: the sample config (local Redis and MariaDB) with the given lines after it.
 */
public class EngineTestConf {

	/** Writes the config to a temp file and returns its path. */
	public static String write(String lines) throws IOException {
		File f = File.createTempFile("ce-test", ".properties");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(Files.readAllBytes(Paths.get("conf/engine.properties")));
		// The leading newline keeps the first added line from joining the sample's last line when
		// the sample does not end in a newline.
		out.write(("\n" + lines).getBytes("UTF-8"));
		out.close();
		return f.getPath();
	}

	/** Loads the config and sets up the database and queue helpers, as Genesis does. */
	public static void load(String lines) throws Exception {
		// The order is service name, then config, then the helper initializers.
		ServiceVar.serviceName = "ce";
		Configuration.intialize(write(lines));
		InitialUtil.init(DatabaseHelper.class);
		InitialUtil.init(QueueHelper.class);
	}
}
