/*
 * A string-to-string map of configuration arguments that keeps insertion order. It can be parsed
 * from semicolon-separated key=value text, printed back in the same form, and merged with another
 * set.
 */
package com.galroren.configuration;

import java.util.LinkedHashMap;

public class ConfigArgs extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 3793255485583004786L;
	
	public ConfigArgs(){		
	}

	public ConfigArgs(ConfigArgs args){
		super(args);
	}
	
	/**
	 * Each piece split on ';' is kept only if it holds exactly one '='. For example, "a=1; b
	 * ;c=x=y" yields only a=1. Keys and values are trimmed.
	 */
	public ConfigArgs(String text){
		if (text != null && text.length() > 0) {
			String[] params = text.split(";");
			for (String param : params) {		
				if (param != null && param.length() > 0) {
					String[] fields = param.split("=");
					if (fields.length == 2) {
						this.put(fields[0].trim(), fields[1].trim());
					}
				}
			}
		}
	}
	
	/**
	 * Works on a copy, so neither map changes. On a shared key, the value from args wins only when
	 * replaceOnConflict is true.
	 */
	public ConfigArgs merge(ConfigArgs args, boolean replaceOnConflict){
		ConfigArgs result = new ConfigArgs(this);		
		for(String key: args.keySet()){					
			if(replaceOnConflict){
				result.put(key, args.get(key));
			}else{
				if(!result.containsKey(key))
					result.put(key, args.get(key));
			}
		}
		return result;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		// The counter leaves out the separator after the last entry, so {a=1, b=2} prints as
		// "a=1;b=2".
		int i = 0;
		for(String key: this.keySet()){
            i++;
            if(i!=this.keySet().size())
                sb.append(key).append("=").append(this.get(key)).append(";");
            else
                sb.append(key).append("=").append(this.get(key));
		}
		return sb.toString();
	}
}
