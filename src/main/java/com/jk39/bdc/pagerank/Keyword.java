/*
 * Queue message for one keyword to crawl, serialised with protobuf field numbers 1, 2 and 15, with
 * a retry budget that starts at 5 unless the parsed data overrides it.
 */
package com.jk39.bdc.pagerank;

import com.jk39.crawlingengine.core.SimpleVO;
import com.galroren.serialization.protobuf.ProtoMember;

public class Keyword extends SimpleVO {
    @ProtoMember(1)
    private String keywordId;

    @ProtoMember(2)
    private String keyword;

    @ProtoMember(15)
    private Integer retryCount;

    public Keyword() {
        super();
        retryCount = 5;
    }

    public String getKeywordId() {
        return keywordId;
    }

    public String getKeyword() {
        return keyword;
    }

    public Keyword setKeyword(String vaule) {
        keyword = vaule;
        return this;
    }

    public Keyword setKeywordId(String value) {
        keywordId = value;
        return this;
    }

    public Keyword setRetryCount(Integer vaule) {
        retryCount = vaule;
        return this;
    }

    /**
     * Returns the value before decrementing, so a count of 1 returns 1 and leaves 0. Unboxing
     * means a null count set through setRetryCount throws NullPointerException.
     */
    public Integer decreaseRetryCount()
    {
        Integer retryCount = this.retryCount;
        this.retryCount--;

        return retryCount;
    }
}
