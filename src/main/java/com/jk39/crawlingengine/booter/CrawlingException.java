/*
 * Checked exception that keeps a numeric code, a message and an inner cause in its own fields. It
 * calls super() with no arguments, so the inherited getCause returns null, and getMessage and
 * toString read the fields instead.
 */
package com.jk39.crawlingengine.booter;

public class CrawlingException extends Exception {
    private int code;
    private String message;
    private Throwable innerEx;

    private static final long serialVersionUID = -5162988574300975856L;

    public CrawlingException(int code, String message, Throwable innerEx) {
        super();
        this.code = code;
        this.message = message;
        this.innerEx = innerEx;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getInnerEx() {
        return innerEx;
    }

    /**
     * Produces "<code> : message", a CRLF, and then the inner exception's toString, or "null" when
     * there is none.
     */
    public String toString() {
        return String.format("<%s> : %s \r\n%s", code, message, innerEx);
    }
}
