/*
 * Result codes for a crawl, each exposed as an int through EnumInteger; OK, NOT_FOUND and
 * REMOTE_ERROR reuse the HTTP status numbers 200, 404 and 500.
 */
package com.jk39.crawlingengine.booter;

import com.galroren.utils.EnumInteger;

/**
 * 功能:爬虫结果的相关的类型代码。
 * 
 */
public enum CrawlingResultCode implements EnumInteger {
    UNKOWN(0), LOCAL_ERROR(1), OK(200), NOT_FOUND(404), REMOTE_ERROR(500);

    private int value;

    private CrawlingResultCode(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

}
