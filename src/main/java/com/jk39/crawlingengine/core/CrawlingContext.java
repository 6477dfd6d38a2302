/*
 * Holds one crawl task for a plugin: the raw bytes taken from the queue, the plugin's
 * configuration properties and an optional entity. Each setter returns the same instance so calls
 * can chain. Buidler.build fills in only the raw data and configuration, so the entity stays null
 * until a caller sets it.
 */
package com.jk39.crawlingengine.core;

import com.galroren.serialization.protobuf.ProtoEntity;

import java.util.Properties;

public class CrawlingContext{
    private ProtoEntity entity;
    private byte[] rawData;
    private Properties conf;
    
    public ProtoEntity getEntity() {
    	return entity;
    }
    public byte[] getRawData() {
        return rawData;
    }
    public Properties getConf() {
        return conf;
    }
    public CrawlingContext setEntity(ProtoEntity value) {
        this.entity = value;
        return this;
    }   
    public CrawlingContext setRawData(byte[] value) {
        this.rawData = value;
        return this;
    }
    public CrawlingContext setConf(Properties value) {
        this.conf = value;
        return this;
    }
    static class Buidler {
        public static CrawlingContext build(byte[] rawData, Properties conf) {
            return new CrawlingContext().setRawData(rawData).setConf(conf);
        }
    }
}
