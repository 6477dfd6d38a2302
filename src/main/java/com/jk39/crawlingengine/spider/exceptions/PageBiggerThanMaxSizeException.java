/*
 * Checked exception that keeps the measured page size; a size of 5000000 yields the message "... (
 * 5000000 ) exceeds the maximum size".
 */
package com.jk39.crawlingengine.spider.exceptions;

public class PageBiggerThanMaxSizeException extends Exception {

  private static final long serialVersionUID = -8083758511548344680L;

  long pageSize;

  public PageBiggerThanMaxSizeException(long pageSize) {
    super("Aborted fetching of this URL as it's size ( "+pageSize+" ) exceeds the maximum size");
    this.pageSize = pageSize;
  }

  /**
   * The total page size.
   * @return total page size.
   */
  public long getPageSize() {
    return pageSize;
  }
}
