/*
 * Holds the text a loader read for a text path and returns it unchanged.
 */
package com.galroren.configuration.spi;

public class ConfigTextBuffer {

	private String text;

	public ConfigTextBuffer(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
