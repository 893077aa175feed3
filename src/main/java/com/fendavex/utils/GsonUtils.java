/*
 * Converts any object to a JSON string, using a new default Gson on each call.
 */
package com.fendavex.utils;

import com.google.gson.Gson;

public class GsonUtils {
	
	public static String getJson(Object obj){
		Gson gson = new Gson();
		return gson.toJson(obj);
	}
}
