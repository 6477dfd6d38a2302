/*
 * Protobuf-serialized record of one proxy: its address, port, public IP, area, carrier and
 * registration timestamp, with setters that return this for chaining. tag carries no @ProtoMember
 * number. Equality and hashing look only at ip, so two settings with the same ip but different
 * ports are equal.
 */
package com.jk39.crawlingengine.core;

import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.serialization.protobuf.ProtoMember;

public class HttpProxySetting extends ProtoEntity {
	
	@ProtoMember(1)
	private String ip;
	@ProtoMember(2)
	private int port;
	@ProtoMember(3)
	private String publicIp;
	@ProtoMember(4)
	private String area;
	@ProtoMember(5)
	private String carrier;
	/**
	 * A positive value is what fetchOneAlive treats as alive.
	 */
	@ProtoMember(6)
	private long regTs;
	
	private String tag; // flag extra info
	
	public String getIp() {
		return ip;
	}
	public int getPort(){
		return port;
	}
	public String getPublicIp() {
		return publicIp;
	}
	public String getArea() {
		return area;
	}
	public String getCarrier() {
		return carrier;
	}
	public long getRegTs() {
		return regTs;
	}
	public String getTag(){
		return tag;
	}
	public HttpProxySetting setIp(String value) {
		this.ip = value;
		return this;
	}
	public HttpProxySetting setPort(int value) {
		this.port = value;
		return this;
	}
	public HttpProxySetting setPublicIp(String value) {
		this.publicIp = value;
		return this;
	}
	public HttpProxySetting setArea(String value) {
		this.area = value;
		return this;
	}
	public HttpProxySetting setCarrier(String value) {
		this.carrier = value;
		return this;
	}
	public HttpProxySetting setRegTs(long value) {
		this.regTs = value;
		return this;
	}
	public HttpProxySetting setTag(String value){
		this.tag = value;
		return this;
	}
	
	/** only count on IP */
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof HttpProxySetting){
			HttpProxySetting another = (HttpProxySetting)obj;
			// A setting with a null ip throws NullPointerException here, and other types fall back
			// to the inherited equals.
			return this.ip.equals(another.ip);
		} else 
			return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		// Matches equals by hashing only ip, and also throws when ip is null.
		return this.ip.hashCode();
	}
}
