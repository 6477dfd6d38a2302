/*
 * Checked exception for config failures, always built with both a message and the cause.
 */
package com.galroren.configuration;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -4406514062516474931L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
