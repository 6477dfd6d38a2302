/*
 * Request payload holding a target area, a target ISP and free-form extra data, serialized under
 * protobuf numbers 100 to 102. toBytes gives the binary form and toText gives JSON.
 */
package com.jk39.crawlingengine.core;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.serialization.protobuf.ProtoMember;

public class SimpleVO extends ProtoEntity {
	
	@ProtoMember(100)
	private String targetArea = "";
	@ProtoMember(101)
	private String targetIsp = "";
	@ProtoMember(102)
	private String extraData;
	
	public String getTargetArea(){
		return targetArea;
	}
	public SimpleVO setTargetArea(String targetArea){
		this.targetArea = targetArea;
		return this;
	}
	public String getTargetIsp(){
		return targetIsp;
	}
	public SimpleVO setTargetIsp(String targetIsp){
		this.targetIsp = targetIsp;
		return this;
	}
	public String getExtraData(){
		return extraData;
	}
	public SimpleVO setExtraData(String extraData){
		this.extraData = extraData;
		return this;
	}
	
	public byte[] toBytes(){
		return this.toByteArray();
	}
	
	public String toText(){
		ExclusionStrategy strategy = new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				// Fields with these names, matched ignoring case, are left out of the JSON.
				if (f.getName().equalsIgnoreCase("memoizedSerializedSize")
						|| f.getName().equalsIgnoreCase("unknownFields")
						|| f.getName().equalsIgnoreCase("memoizedSize")) {
					return true;
				}
				return false;
			}

			@Override
			public boolean shouldSkipClass(Class<?> theClass) {
				return false;
			}
		};
		// A new Gson is built on every call.
		Gson gson = new GsonBuilder().setExclusionStrategies(strategy).create();
		return gson.toJson(this);
	}
}
