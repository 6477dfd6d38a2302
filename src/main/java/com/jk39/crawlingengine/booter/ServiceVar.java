/*
 * Static service settings; InitialUtil.init on this class runs init, and until then httpPort holds
 * the default 8090.
 */
package com.jk39.crawlingengine.booter;

import com.galroren.initialization.Initializer;

/**
 * Process-wide settings of the service, filled before the config file is read.
 */
public class ServiceVar {
	/** JVM system property that sets the monitor port, e.g. -Dce.httpPort=8091. */
	public static final String HTTP_PORT_PROPERTY = "ce.httpPort";

	private static final int HTTP_PORT_DEFAULT = 8090;

	/** Service tag, used in the log file name and the queue and cache client names. */
	public static String serviceName;

	/** Port of the monitor HTTP server. */
	public static int httpPort = HTTP_PORT_DEFAULT;

	/**
	 * Takes the monitor port from the system property when it is set; a non-numeric value throws.
	 */
	@Initializer
	public static void init() {
		String port = System.getProperty(HTTP_PORT_PROPERTY);
		if (port != null) {
			// Surrounding spaces are trimmed, so " 8091 " works; an empty value also throws,
			// leaving httpPort unchanged.
			httpPort = Integer.parseInt(port.trim());
		}
	}
}
