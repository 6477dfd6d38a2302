/*
 * Checked exception with no message or cause, recognised only by type.
 */
package com.jk39.crawlingengine.spider.exceptions;

public class ParseException extends Exception {

  private static final long serialVersionUID = 4557982113957351334L;

  public ParseException() {
    super();
  }
}
