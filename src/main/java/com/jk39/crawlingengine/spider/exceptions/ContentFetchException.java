/*
 * Checked exception with no message or cause; callers tell it apart only by its type.
 */
package com.jk39.crawlingengine.spider.exceptions;

public class ContentFetchException extends Exception {

  private static final long serialVersionUID = -1383756606293943638L;

  public ContentFetchException() {
    super();
  }
}
