/*
 * Describes one ranked page (server, domain, url and three int fields) and converts it to and from
 * two forms: bytes through the inherited ProtoEntity serialization, which HBaseDAO stores as one
 * rank cell, and JSON through Gson. Each field carries a ProtoMember number for that
 * serialization.
 */
package com.jk39.bdc.db;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galroren.protobuf.InvalidProtocolBufferException;
import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.serialization.protobuf.ProtoMember;

public class RankDetailVO extends ProtoEntity {

    @ProtoMember(1)
    private String  server;

    @ProtoMember(2)
    private String  domain;

    @ProtoMember(3)
    private String  url;

    @ProtoMember(4)
    private int aladdin;

    @ProtoMember(5)
    private int baike;

    @ProtoMember(6)
    private int agg;

    public String getServer() {
        return server;
    }

    public void setServer(String value) {
        server = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String value) {
        domain = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

    public int getAladdin() {
        return aladdin;
    }

    public void setAladdin(int value) {
        aladdin = value;
    }

    public int getBaike() {
        return baike;
    }

    public void setBaike(int value) {
        baike = value;
    }

    public int getAgg() {
        return agg;
    }

    public void setAgg(int value) {
        agg = value;
    }

    public byte[] toBytes() {
        return this.toByteArray();
    }

    /**
     * Gson writes this class's fields and inherited ones; the strategy drops any field named
     * memoizedSerializedSize, unknownFields or memoizedSize, compared ignoring case, and keeps
     * every class.
     */
    public String toJson() {
        ExclusionStrategy strategy = new ExclusionStrategy() {

            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                if (f.getName().equalsIgnoreCase("memoizedSerializedSize")
                    || f.getName().equalsIgnoreCase("unknownFields")
                    || f.getName().equalsIgnoreCase("memoizedSize")) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        };
        Gson gson = new GsonBuilder().setExclusionStrategies(strategy).create();
        return gson.toJson(this);
    }

    /**
     * Uses a plain Gson: JSON properties without a matching field are ignored and absent ones
     * leave Java defaults, null or 0.
     */
    public static RankDetailVO parseFromJson(String json) {
        return new Gson().fromJson(json, RankDetailVO.class);
    }

    /**
     * Hands a fresh instance and the bytes to the inherited parseFrom and casts its result back.
     */
    public static RankDetailVO parseFromBytes(byte[] bytes)
        throws InvalidProtocolBufferException, InstantiationException, IllegalAccessException {
        return (RankDetailVO) RankDetailVO.parseFrom(new RankDetailVO(), bytes);
    }
}
