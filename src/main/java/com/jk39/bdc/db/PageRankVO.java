/*
 * Carries one keyword id with its rank details as serialized bytes keyed by rank number; HBaseDAO
 * writes it as one row.
 */
package com.jk39.bdc.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Value Object.
 */
public class PageRankVO {

    private String keywordId;
    private Map<Integer, byte[]> rankDetails = new HashMap<>();

    public String getKeywordId() {
        return keywordId;
    }

    public void setKeywordId(String value) {
        keywordId = value;
    }

    public void setRankDetail(int rank, byte[] buffer) {
        rankDetails.put(rank, buffer);
    }

    /**
     * Returns the live map, so changes through it show in this object.
     */
    public Map<Integer, byte[]> getRankDetailSet() {
        return rankDetails;
    }

    public byte[] getRankDetail(int rank) {
        return rankDetails.get(rank);
    }
}
