/*
 * A crawl URL carrying its page id, its parent's id, its link depth and its queue priority, all as
 * numbered protobuf members through ProtoEntity. Equality and hashing use only the URL string, so
 * sets and maps treat two WebURLs with different ids or depths as the same entry.
 */
package com.jk39.crawlingengine.spider.url;

import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.serialization.protobuf.ProtoMember;

/**
 * A URL of the crawl. Its serialized bytes are its member name in the cache, so the fields must
 * not change between taking it from the frontier and marking it processed.
 */
public class WebURL extends ProtoEntity {

    @ProtoMember(1)
    private String url;

    /**
     * Set through setDocId. The fetch and parse code shown never assigns it, so links built by
     * Parser keep 0.
     */
    @ProtoMember(2)
    private int docId;

    /**
     * Has a setter but no getter here.
     */
    @ProtoMember(3)
    private int parentDocId;

    /**
     * The seed has depth 0, its links depth 1, and so on.
     */
    @ProtoMember(4)
    private short depth;

    /**
     * Lower values are taken from the queue first.
     */
    @ProtoMember(5)
    private byte priority;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDocId() {
        return docId;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    public void setParentDocId(int parentDocId) {
        this.parentDocId = parentDocId;
    }

    public short getDepth() {
        return depth;
    }

    public void setDepth(short depth) {
        this.depth = depth;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /**
     * Two WebURLs are equal when their URL strings are, so a page's link set holds each URL once.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof WebURL)) {
            return false;
        }
        String other = ((WebURL) obj).url;
        return url == null ? other == null : url.equals(other);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal URL strings give equal hashes, and a null URL hashes to 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        // May return null when no URL has been set.
        return url;
    }
}
