package com.jk39.crawlingengine.spider.exceptions;

/**
 * Thrown when the type of the fetched content is not allowed to be parsed.
 */
public class NotAllowedContentException extends Exception {

    private static final long serialVersionUID = -4259335406575453301L;

    /**
     * The message is fixed; the rejected content type is not recorded.
     */
    public NotAllowedContentException() {
        super("Not allowed to parse this type of content");
    }
}
